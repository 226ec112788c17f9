package com.mivorio.dev531164.app638277;

import android.Manifest;
import android.annotation.SuppressLint;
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

public class Html53528 extends MivorioActivity {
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
		return getString(R.string.Html53528_activity_title);
	}

	static {
		featureGate = new MivorioActivity.ActivityHelper();
	}
	private static MivorioActivity.ActivityHelper featureGate;

	@Override
	protected final boolean shouldShowAds() {
        return featureGate.isEnabled(this, "none");
	}

	WebView webView; // Reference to the web view that is this activity's main content

	// The refresh menu item, which shows the loading indicator while a page loads
	MenuItem refreshItem;
	
	int pendingState = -1;
	
	private int unusedState = -1;
	
	// Denotes content that should always open in an external viewer outside the intra-webview navigation stack
	private boolean externalLinks = false;
	
	// Denotes whether or not we are currently loading a page and should therefore have the refresh icon visible
	private boolean pageLoading = false;
	
	// Denotes whether the web view may request the device location
    private boolean geolocationEnabled = false;
    // Denotes whether the pinch zoom widget should be used
    private boolean zoomEnabled = true;

    // Hooks for handling Android dynamic permissions
    private GeolocationPermissions.Callback geoCallback = null;
    /**
     * Origin and callback of the one geolocation prompt awaiting a permission result; both are
     * cleared once the web view has been answered.
     */
    private String geoOrigin = null;
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    // Show the indeterminate progress with the "refresh" menu item
	protected final void showLoading() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	@SuppressLint({"DefaultLocale", "WrongViewCast"})
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Html53528_activity_title);
		CookieSyncManager.createInstance(this);

		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
        // Enable geolocation if it is allowed
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
		webView.setWebViewClient(new LinkClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

        // Mixed content and third-party cookie settings exist only from Lollipop on.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // Plugin state is available above API 7
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Applies the zoom setting
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom stays available when zoomEnabled is set, but the on-screen zoom buttons are
        // always hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		webView.setDownloadListener(new DownloadListener() {
		    @Override
		    public void onDownloadStart(String url, String userAgent,
		                                String contentDisposition, String mimetype,
		                                long contentLength) { 
		    	// Downloads are passed to an app that can view the URL and MIME type; if none
		    	// exists, the URL is opened as a plain link instead.
		    	Intent i = new Intent(Intent.ACTION_VIEW);
		    	i.setDataAndType(Uri.parse(url), mimetype);
		    	try {
		            startActivity(i);
		        } catch (ActivityNotFoundException e) {
		        	IntentHelper.openUrl(webView.getContext(), url);
		        }
		    }
		});

		// Picks up the navigation parameter that opened this activity
		String navLink = "";
		final Intent startingIntent = getIntent();
		if (startingIntent != null) {
			navLink = startingIntent.getStringExtra("com.mivorio.dev531164.app638277.NAVIGATION_PAGE");
		}
		// Without a navigation page the saved web view state is restored, and only a fresh start
		// loads the default content.
		if (navLink == null || navLink.equals("")) {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				String url = getString(R.string.Html53528_webview_content);
				webView.loadUrl(url);
			}
		} else {
			// The navigation page is a path relative to this activity's asset folder.
			navLink = "file:///android_asset/Html53528" + navLink;
			webView.loadUrl(navLink);
		}
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public final void loadAds() {
		super.loadAds();
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Creates the options menu from the XML
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		
		// The menu can be created after a page has begun loading, so the loading indicator is
		// shown again here when a load is still running.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			showLoading();
		}
		return super.onCreateOptionsMenu(menu);
	}

	// Calls a webview method and swallows the unlikely issues
	private void invokeWebViewMethod(String method) {
		if (webView != null) {
			try {
				// The method is looked up by name with no parameters; if it is missing or throws,
				// the call does nothing.
				Method target = WebView.class.getMethod(method);
				target.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	// Navigates back in the webview history when the back key is pressed
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key moves back through the web view history first, and closes the activity only
		// when there is no earlier page.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webView.canGoBack()) {
				webView.goBack();
				return true;
			}
		}
		// Fall back to the original implementation
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
            if (webView != null) {
                webView.reload();
            }
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses any javascript or video in the webview
		invokeWebViewMethod("onPause");
		// Stops syncing cookies while paused
		CookieSyncManager.getInstance().stopSync();
	}

    // Callback for Android permission request result
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request code 1 is the code used by the location requests below; any other code, or a
        // result arriving with no prompt waiting, goes to the superclass.
        if (requestCode != 1 || geoCallback == null || geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        else {
            // An empty result array counts as a denial, and so does any single permission that was
            // not granted, so both fine and coarse location must be granted.
            boolean grantedLocation = (grantResults.length > 0);
            for (int r : grantResults) {
                if (r != PackageManager.PERMISSION_GRANTED) {
                    grantedLocation = false;
                    break;
                }
            }
            // The web view is answered exactly once per prompt, with retain set to false, so the
            // page is asked again on its next request.
            geoCallback.invoke(geoOrigin, grantedLocation, false);
            geoCallback = null;
            geoOrigin = null;
        }
    }

    @Override
	protected void onResume() {
		super.onResume();
		// Resumes any javascript or video in the webview
		invokeWebViewMethod("onResume");
		// Resumes syncing cookies
		CookieSyncManager.getInstance().startSync();
	}

    // Saves the web view's history and state
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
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

    // Handles database quota and geolocation prompts for the web view
	private final class ChromeClient extends WebChromeClient {
        // Grants twice the estimated database size
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // For example, an estimated size of 5 MB is given a quota of 10 MB; the current quota
            // and the total quota in use are ignored.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        // Callback for geolocation requests
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Check for both of the location permissions
                if (    (ContextCompat.checkSelfPermission(Html53528.this,
                            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                        && (ContextCompat.checkSelfPermission(Html53528.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                        ) {
                    // Permission already granted
                    callback.invoke(origin, true, false);
                } else {
                    // Hook our request for the result callback
                    geoCallback = callback;
                    geoOrigin = origin;
                    // Without a rationale to show for either permission, the system dialog is
                    // requested straight away; otherwise the user first sees an explanation
                    // dialog.
                    if ( (!ActivityCompat.shouldShowRequestPermissionRationale(Html53528.this, Manifest.permission.ACCESS_FINE_LOCATION))
                            && (!ActivityCompat.shouldShowRequestPermissionRationale(Html53528.this, Manifest.permission.ACCESS_COARSE_LOCATION))
                            ) {
                        ActivityCompat.requestPermissions(Html53528.this, locationPermissions, 1);
                    } else {
                        // Offer to request permissions
                        final String message = getString(R.string.location_permission_request);
                        // Sets up the dialog for allowing the user to request or deny a location request
                        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html53528.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Denies the location request
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Denies the location request
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        // The positive button starts the permission request and the negative
                        // button or cancelling denies the prompt, so the web view always gets an
                        // answer.
                        new android.support.v7.app.AlertDialog.Builder(Html53528.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener)
                                .setOnCancelListener(cancelListener)
                                .create().show();
                    }
                }
            } else {
                // Geolocation is disabled
                callback.invoke(origin, false, false);
            }
        }

    }

	// Decides which links stay in the web view and which are handed to other apps
	private final class LinkClient extends WebViewClient {

		// Records the last handled Url, to allow reloading for any scheme as necessary
		String lastUrl = "";

		// Launches an intent built for the given URI and type
		private boolean startUriIntent(Uri data, String mimeType) {
			// Recorded before launching so that a later about:blank redirect can repeat this
			// launch.
			lastUrl = data.toString();
			try {
				Intent intentUri = IntentHelper.createIntent(data, mimeType);
				startActivity(intentUri);
			} catch (Exception e) {
                // Notify the user that we failed gracefully
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
			}
            return true;
		}

        // Handles a URI from either shouldOverrideUrlLoading variant
        @SuppressLint("DefaultLocale")
        private boolean handleUrl(WebView view, Uri data) {

            // Predeclare the scheme and url string for all of the intent-type checks
            String scheme = data.getScheme();
            // Despite its name, this holds the whole URI string and not only the host.
            String host = data.toString();

            // Links handled inside the app
            if (UriUtils.isAppUri(data)) {
                if (!IntentHelper.openUri(Html53528.this, data)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(data)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = data.toString();
                return true;
            // Let the system handle phone calls
            } else if ("tel".equals(scheme)) {
                // Phone links always open the dialer instead of calling directly, even when all
                // links are sent outside the app.
                startActivityWithFallback(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.toDialUri(data), 5432), R.string.dialer_not_available);
                return true;
            // Makes sms: hyperlinks work with the default messaging app
            } else if ( !externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme)) ) {
                startUriIntent(IntentFactory.buildUri(data, 5432), scheme);
                return true;
            // Let the system handle mailto links
            } else if ("mailto".equals(scheme)) {
                startActivityWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(data, 5418), R.string.no_email_clients_configured);
                return true;
            // Opens geo links with the appropriate map app if available
            } else if ("geo".equals(scheme)) {
                startActivityWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(data, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            // Let the market handle any market application hyperlink
            } else if ("market".equals(scheme)) {
                startActivityWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(data, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            // Forward YouTube videos to the YouTube app if it is available
            } else if ("vnd.youtube".equals(scheme)) {
                startActivityWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(data, 5383), R.string.no_app_found_to_open_url);
                return true;
            // If we want to send all url's to external navigation
            } else if (externalLinks) {
                // Web and file content stays in the web view, everything else is opened externally
                String launchUrl = null;
                Uri launchUri = null;
                try {
                    // Web and file content is left to the web view even when all other links are sent
                    // outside the app.
                    if (UriUtils.isWebUri(data)) {
                        lastUrl = host;
                        return false;
                    }
                    launchUri = IntentFactory.toExternalUri(data);
                    launchUrl = launchUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), launchUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = launchUrl;
                    return true;
                } catch (Exception e) {}

                if (UriUtils.isWebUri(data)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(data))), Toast.LENGTH_SHORT).show();
                // Show the converted version if there is one
                } else if (launchUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(launchUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = launchUrl;
                    return true;
                }
                // Otherwise show the initial version
                else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(data)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = host;
                return true;
            // Leaves the webkit asset folder to the web view
            } else if ("file:///android_asset/webkit/".equals(host)) {
                return false;
            // Redirects to about:blank after a link of one of the handled schemes are sent back to that link
            } else if ("about:blank".equalsIgnoreCase(host)) {
                // Uri.parse returns a Uri even for an empty lastUrl, so the scheme checks below
                // run on whatever was last recorded.
                Uri lastData = Uri.parse(lastUrl);
                boolean requiresIntent = false;
                if (lastData != null) {
                    String lastScheme = lastData.getScheme();
                    // A blank page reached after one of the intent-handled schemes is sent back
                    // through handleUrl for that link, so the external app is launched again
                    // instead of a blank page loading.
                    requiresIntent = "mivorio".equals(lastScheme)
                            || "tel".equals(lastScheme)
                            || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme)
                            || "market".equals(lastScheme)
                            || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme)
                            || "smsto".equals(lastScheme);
                }
                // Send this off to the intent handler if the last link used one of these schemes
                if (requiresIntent) {
                    handleUrl(view, lastData);
                    return true;
                }
                // Otherwise reload the last url
                else {
                    // For any other last link the last URL is reloaded, so the web view never
                    // stays on about:blank from this path.
                    view.loadUrl(lastUrl);
                    return true;
                }
            }
            // Nothing was handled, defer to the webview
            else {
                lastUrl = host;
                return false;
            }
        }

        // Initiates an activity with a fallback toast on failure, handled by message id argument (zero == no toast)
        private boolean startActivityWithFallback(String action, Uri uri, int fallbackResourceId) {
            // Recorded before launching, so lastUrl is updated even when no activity can handle
            // the intent.
            lastUrl = uri.toString();
            try {
                Intent subIntent = new Intent(action, uri);
                startActivity(subIntent);
            } catch (Exception e) {
                // Notify the user that we failed gracefully
                if (fallbackResourceId != 0) {
                    Toast.makeText(getApplicationContext(), fallbackResourceId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
            return true;
        }

        @Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			// Clears the loading flag before the menu is rebuilt, so the indicator does not come
			// back, and saves the cookies once the page has loaded.
			pageLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onPageStarted(WebView view, String url, final Bitmap icon) {
			pageLoading = true;
			showLoading();
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		// Handler for the WebResourceRequest variant in API 24
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// On API 24 and later the web view calls this variant; both variants share handleUrl
			// so their behaviour matches.
			return handleUrl(view, request.getUrl());
		}

		// Parses the given url for applicable URI schemes so it can be sent to an appropriate app
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// An empty or null URL is consumed without loading anything; only its value is
			// recorded as the last URL.
			if (url != null && !url.equals("")) {
				Uri data = Uri.parse(url);
                return handleUrl(view, data);
            } else {
				this.lastUrl = url;
			}
			return true;
		}
	}
}
