/*
 * Hosts a WebView that shows bundled HTML asset pages or a configured start URL, and sends special
 * link schemes to other apps while ordinary pages stay in the view. onCreate configures the
 * WebView, attaches ChromeClient and WebClient, and picks the first page: a NAVIGATION_PAGE extra,
 * else saved state, else a string resource. WebClient.handleUrl decides for each URL whether the
 * view loads it, and records it in lastUrl so that a later about:blank load can replay or reload
 * it. The page callbacks toggle loadingPage and the refresh action view, and onCreateOptionsMenu
 * reads that flag too. Geolocation prompts hold their callback in pendingGeoCallback and
 * pendingGeoOrigin until a dialog or onRequestPermissionsResult answers it.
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

public class Html53557 extends MivorioActivity {

	WebView webView;
    /**
     * Static, so every instance of this activity shares one helper; shouldShowAds asks it with the
     * key "none".
     */
    private static MivorioActivity.ActivityHelper adGate = new MivorioActivity.ActivityHelper();
	
	MenuItem refreshItem;
	int initialState = -1;

	private int savedState = -1;
    /**
     * Chooses between two branches in handleUrl: while false, sms and smsto links go through
     * launchIntentForUri; while true, they reach the generic external branch, where any non-web
     * URI is handed to another app.
     */
    private boolean externalIntentsEnabled = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so onCreateOptionsMenu can restart the
     * refresh animation if the menu is built while a page is still loading.
     */
    private boolean loadingPage = false;

	/**
	 * Looks up a public no-argument WebView method by name and calls it through reflection. A
	 * missing method or a failed call is ignored, so on a platform without the method this does
	 * nothing. It also does nothing before webView is assigned.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
            try {
                Method setScrollableMethod = WebView.class.getMethod(name);
                setScrollableMethod.invoke(webView);
            } catch (NoSuchMethodException exception) {
                // Swallow: this version of the API does not have this method
            } catch (IllegalAccessException exception) {
            } catch (InvocationTargetException exception) {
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
    	return getString(R.string.Html53557_activity_title);
    }
    
	@Override
    protected final boolean shouldShowAds() {
        return adGate.isEnabled(this, "none");
    }

	@Override
    protected final void setContentLayout() {
    	setContentView(R.layout.webview_main);
    }
    
    @Override
    public final void loadAds() {
    	super.loadAds();
    	AdLoader.loadAd(
    			this,
        		(LinearLayout)findViewById(R.id.contentAdLayout),
        		AdConfig.AdPlacement.CONTENT);
    }
    
    /**
     * Does nothing until onCreateOptionsMenu has stored refreshItem, which is why that method
     * checks loadingPage again after inflating the menu.
     */
    protected final void startRefreshAnimation() {
    	if (refreshItem != null) {
    		android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    	}
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Html53557_activity_title);
        
        // The cookie sync manager must exist before onPause, onResume and onPageFinished call
        // getInstance on it.
        CookieSyncManager.createInstance(this);
        ChromeClient m_ChromeClient;
        webView = (WebView) findViewById(R.id.webView1);

        m_ChromeClient = new ChromeClient();
        webView.setWebChromeClient(m_ChromeClient);

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new WebClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // The storage path is built from the package name, so each installed package gets its own
        // databases directory.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // The mixed-content mode and third-party cookie calls exist only from API 21, so older
        // devices skip both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // zoomEnabled drives all five zoom and viewport settings together, while the on-screen
        // zoom buttons stay hidden whatever its value.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are not saved by the WebView; the URL and MIME type go to any app that can
        // view them, and if none matches, IntentHelper opens the URL instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException exception) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        Intent myIntent = getIntent();
        String fileName = "";
        if (myIntent != null) {
            fileName = myIntent.getStringExtra("com.mivorio.dev531164.app638277.NAVIGATION_PAGE");
        }
        if (fileName != null && !fileName.equals("")) {
            final String fileUrl = "file:///android_asset/Html53557" + fileName;
            webView.loadUrl(fileUrl);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html53557_webview_content));
        }

        AdLoader.loadAd(
            this,
            (LinearLayout)findViewById(R.id.contentAdLayout),
            AdConfig.AdPlacement.CONTENT);
    }
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Kept so the web client callbacks can expand and collapse the refresh action view.
		refreshItem = menu.findItem(R.id.refresh);
		if (loadingPage) {
			startRefreshAnimation();
		}
    	return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first walks back through the WebView history and reaches the default
        // handling only when there is nothing left to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
        	webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    	case R.id.refresh: {
    		if (webView != null) {
    			webView.reload();
    		}
    		return true;
    	}
    	default: {
    		return super.onOptionsItemSelected(item);
    	}
    	}
    }

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView through reflection and stops cookie syncing; onResume does the
		// reverse in the same order.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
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
		// Pairs with restoreState in onCreate, which uses this bundle only when no NAVIGATION_PAGE
		// extra is given.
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

	private final class ChromeClient extends WebChromeClient {
		
		@Override
		public final void onExceededDatabaseQuota(
				String url, String databaseIdentifier, 
				long currentQuota, long estimatedSize, 
				long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) { 
			// Grants twice the size the page asked for; an estimate of 5 MB, for example, gives a
			// 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Html53557.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(Html53557.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Both location permissions are already held, so the origin is allowed, and
                    // the final false means the decision is not kept for later prompts.
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before asking, because the answer arrives later through the dialog
                    // listeners or onRequestPermissionsResult, which both read these fields.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // When the system says to explain the request first, a yes/no dialog shows the
                    // reason: yes requests the permissions, while no or cancelling denies the
                    // origin at once.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html53557.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Html53557.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request code 1 must match the check in
                                        // onRequestPermissionsResult, or the pending callback is
                                        // never answered.
                                        ActivityCompat.requestPermissions(Html53557.this, LOCATION_PERMISSIONS, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                    default:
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

                        new android.support.v7.app.AlertDialog.Builder(Html53557.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.yes, clickListener)
                                .setNegativeButton(android.R.string.no, clickListener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();

                    } else {
                        ActivityCompat.requestPermissions(Html53557.this, LOCATION_PERMISSIONS, 1);
                    }
                }
            } else {
                // With geolocation switched off, every origin is denied.
                callback.invoke(origin, false, false);
            }
        }
    }

    private final class WebClient extends WebViewClient {
    	
    	/**
    	 * The URL most recently loaded or handed to another app; the about:blank branch of
    	 * handleUrl reads it to replay or reload that target.
    	 */
    	String lastUrl = "";

        /**
         * Records the URI before trying, so a failed launch is still remembered. Returns true only
         * when the activity starts, and a toastId of 0 suppresses the failure toast.
         */
        private boolean launchIntent(final String action, final Uri uri, final int toastId) {
            lastUrl = uri.toString();
            try {
                final Intent i = new Intent(action, uri);
                startActivity(i);
                return true;
            } catch (final Exception x) {
                if (toastId != 0) {
                    Toast.makeText(getApplicationContext(), toastId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Builds the intent from the URI and its scheme through IntentHelper, and shows a toast on
         * any failure.
         */
        private boolean launchIntentForUri(final Uri uri, final String scheme) {
        	lastUrl = uri.toString();
            try {
                final Intent i = IntentHelper.createIntent(uri, scheme);
                startActivity(i);
                return true;
            } catch (final Exception x) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the WebView must not load the URL itself and false to let it load. The
         * branches are tested in order, so app URIs are matched before any scheme check.
         */
        private boolean handleUrl(WebView view, Uri uri) {

        	String scheme = uri.getScheme();
        	String canonicalUrl = uri.toString();
            // App URIs are always consumed here, even when IntentHelper cannot handle them;
            // in that case the user only sees a toast.
            if (UriUtils.isAppUri(uri)) {

            	if (!IntentHelper.openUri(Html53557.this, uri)) {
            		Toast.makeText(
            				getApplicationContext(), 
            		        getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), 
            		        Toast.LENGTH_SHORT).show();
            	}

                lastUrl = uri.toString();
            	return true;

            } else if ("tel".equals(scheme)) {

                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call.
                launchIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;

            } else if (!externalIntentsEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {

            	launchIntentForUri(IntentFactory.buildUri(uri, 5432), scheme);
                return true;

            } else if ("mailto".equals(scheme)) {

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

            } else if (externalIntentsEnabled) {

                String externalUrl = null;
                Uri externalUri = null;
                try {

                    // Web URLs still load inside the view, even when external intents are on.
                    if (UriUtils.isWebUri(uri)) {
                    	lastUrl = canonicalUrl;
                        return false;
                    }

                    // Any other scheme is converted and handed to another app; a missing handler
                    // only shows a toast and still counts as consumed.
                    externalUri = IntentFactory.toExternalUri(uri);
                    externalUrl = externalUri.toString();
                    try  {
                        IntentHelper.openUrl(view.getContext(), externalUrl);
                    } catch (final ActivityNotFoundException x) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = externalUrl;
                    return true;

                } catch (final Exception x) {

                    // The toast and lastUrl depend on how far the attempt got. A built external
                    // URI is shown and remembered; otherwise the original URL is shown, formatted
                    // for display when it is a web URL.
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))),
                                Toast.LENGTH_SHORT).show();
                    } else if (externalUri != null) {
                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)),
                                Toast.LENGTH_SHORT).show();

                        lastUrl = externalUrl;
                        return true;

                    } else {
                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                                Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = canonicalUrl;
                    return true;

                }

            } else if ("file:///android_asset/webkit/".equals(canonicalUrl)) {

                // This asset path is left for the WebView to load itself.
                return false;

            } else if ("about:blank".equalsIgnoreCase(canonicalUrl)) {
            	// Restore the last URL
        		boolean replay = false;
        		// For example, after a "mailto:" link, lastUrl holds that mailto URI, so an
        		// about:blank load runs it through handleUrl again and relaunches the mail app. A
        		// last URL with an https scheme is simply reloaded into the view.
        		Uri lastUri = Uri.parse(lastUrl);
        		if (lastUri != null) {
        			String lastScheme = lastUri.getScheme();
        			replay = ("mivorio".equals(lastScheme) 
        					|| "tel".equals(lastScheme) 
        					|| "mailto".equals(lastScheme) 
        					|| "geo".equals(lastScheme) 
        					|| "market".equals(lastScheme) 
        					|| "vnd.youtube".equals(lastScheme)
        					|| "sms".equals(lastScheme)
        					|| "smsto".equals(lastScheme));
        		}
        		if (replay) {
                	handleUrl(view, lastUri);
                	return true;
        		} else {
            		view.loadUrl(lastUrl);
            		return true;
        		}

            } else {

                // Ordinary URLs are remembered and then loaded by the WebView.
                lastUrl = canonicalUrl;
                return false;

            }
        }

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// From API 24 the request form is called; it and the string form both end in
			// handleUrl.
			return handleUrl(view, request.getUrl());
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed without loading anything, and lastUrl takes that
			// same value.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			} else {
				return handleUrl(view, Uri.parse(url));
			}
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			// Clears the loading flag and collapses the refresh view, then flushes cookies so they
			// persist once the page is done.
			loadingPage = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();
		}
		
		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Marks loading before the animation starts, so a menu inflated during the load also
			// shows it.
			loadingPage = true;
			startRefreshAnimation();
		}
		
    	@SuppressWarnings("deprecation")
		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}
    }

	/**
	 * Read by onCreate, to turn on WebView geolocation, and by every prompt; while it is false,
	 * every origin is denied.
	 */
	private boolean geolocationEnabled = false;

    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    private boolean zoomEnabled = true;
    /**
     * Both location permissions are requested together, and onRequestPermissionsResult grants
     * access only if every one is granted.
     */
    private static String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Results are ignored here unless they carry request code 1 and a prompt is still waiting;
        // all others go to the superclass.
        if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        boolean granted = true;
        // An empty result array counts as denied. Otherwise a single non-granted entry denies, so
        // results of {GRANTED, DENIED} give false.
        if (grantResults.length > 0) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
        } else {
            granted = false;
        }
        pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
        // Cleared after answering, so a later permission result cannot answer the same prompt
        // twice.
        pendingGeoCallback = null;
        pendingGeoOrigin = null;

    }
}
