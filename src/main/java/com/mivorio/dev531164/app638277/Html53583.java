/*
 * Shows bundled HTML in a WebView and sends non-web links out to other apps. onCreate sets up the
 * WebView and picks the first page: an asset page named by an intent extra, then saved state, then
 * a default URL from resources. The nested view client sorts each navigation by scheme, either
 * launching an intent or letting the WebView load it. It records the last URL in lastUrl so that a
 * later about:blank navigation can replay it. Page start and finish toggle the loading flag and
 * the refresh item's action view, and geolocation prompts wait in pendingCallback and
 * pendingOrigin until onRequestPermissionsResult answers them.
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

/**
 * Concrete screen that fills in the layout, title, type label, ad check and activity list the base
 * class asks for through the overridden final hooks.
 */
public class Html53583 extends MivorioActivity {

	WebView webView;
    MenuItem refreshItem;
    /**
     * Expands the refresh item's action view as a loading indicator; does nothing until
     * onCreateOptionsMenu has stored refreshItem.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    int pageIndex = -1;
	private int lastIndex = -1;
	/**
	 * Initialized false and never reassigned in this class, so handleUrl sends sms links to
	 * openIntentUri and skips its catch-all external branch.
	 */
	private boolean useExternalHandler = false;
	private boolean loading = false;
	/**
	 * Also false here, so onCreate leaves WebView geolocation off and the chrome client denies
	 * each prompt at once.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
    /**
     * Holds the WebView's geolocation request while a rationale dialog or permission request is
     * open; onRequestPermissionsResult answers it and clears both fields.
     */
    private GeolocationPermissions.Callback pendingCallback = null;
    private String pendingOrigin = null;
    /**
     * Both permissions are requested together under request code 1, the code
     * onRequestPermissionsResult checks for.
     */
    private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	
	public void onBackPressed() {
		super.onBackPressed();
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Html53583_activity_title);

        // The sync manager must exist before onResume, onPause and onPageFinished call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ArchiveChromeClient());
		if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
		webView.setWebViewClient(new ArchiveViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases go in the app's private data directory, with the path built from the
        // package name.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and per-WebView third-party cookie control only exist from API 21, so
        // older devices keep their defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebSettings settings = webView.getSettings();
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
		// Plugin state is set only above ECLAIR_MR1, that is from API 8 on.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);	
		}
        // With zoomEnabled true, pages get pinch zoom without on-screen buttons and are laid out
        // at viewport width, then zoomed out to fit the screen.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to an app that views the URL with its MIME type; if none exists,
        // IntentHelper.openUrl gets just the URL.
        webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri uri = Uri.parse(url);
			    intent.setDataAndType(uri, mimetype);
                try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});
		String navigationPage = "";
		Intent intent = getIntent();
        if (intent != null) {
        	navigationPage = intent.getStringExtra("com.mivorio.dev531164.app638277.NAVIGATION_PAGE");
        }
        if (navigationPage != null && !navigationPage.equals("") ) {
        	String url = "file:///android_asset" + "/Html53583" + navigationPage;
        	webView.loadUrl(url);
        } else if (savedInstanceState != null) {
			// Saved WebView history is used only when no page was asked for explicitly, so an
			// explicit page always wins on recreation.
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html53583_webview_content));
		}
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}

	@Override
	protected void onResume() {
	    super.onResume();
	    // Calling the WebView method by name means a platform without it skips the call instead of
	    // failing.
	    callWebViewMethod("onResume");
	    // Resume the cookie syncer
		CookieSyncManager.getInstance().startSync();
	}

	// Invokes a no-argument WebView method by name, ignoring it when unavailable
	private void callWebViewMethod(String name) {
		// Each reflection failure is ignored, and a null webView also makes the call a no-op.
		if (webView != null) {
			try {
				WebView.class.getMethod(name).invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	@Override
	protected void onPause() {
	    super.onPause();
	    callWebViewMethod("onPause");
	    // Pause the cookie syncer
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
        // If a page began loading before the menu existed, onPageStarted found no item to expand,
        // so the indicator is shown here instead.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            updateRefreshItem();
        }
		return super.onCreateOptionsMenu(menu);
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
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView's history first; the default back handling runs only when there
		// is no page to return to.
		if (keyCode == KeyEvent.KEYCODE_BACK && this.webView.canGoBack()) {
			this.webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Writes the WebView history into the same bundle that onCreate passes to restoreState.
		webView.saveState(outState);
	}
	
	@Override
	public final void loadAds() {
		super.loadAds();
		// Repeats the content ad request that onCreate makes.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	private final class ArchiveViewClient extends WebViewClient {
		
		/**
		 * The URL most recently loaded in place or handed to another app. Starts empty and is read
		 * when about:blank has to be replaced.
		 */
		String lastUrl = "";
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * The request-based overload is used from API 24; both overloads end in handleUrl.
		 */
		@Override
		@TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
		}

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed by returning true, so the WebView does not navigate.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            Uri uri = Uri.parse(url);
            return handleUrl(view, uri);
        }

        /**
         * Records the URI first, then launches an intent built by IntentHelper from the URI and
         * scheme. Any failure shows a toast and returns false, though handleUrl ignores that
         * result.
         */
        private boolean openIntentUri(Uri parsed, String scheme) {
            lastUrl = parsed.toString();
			try {
				Intent intent = IntentHelper.createIntent(parsed, scheme);
				startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
            return true;
        }

        /**
         * Passing 0 as errorMessage makes a failed launch silent; it still returns false.
         */
        private boolean startIntent(String action, Uri uri, int errorMessage) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
				if (errorMessage != 0) {
					Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
				}
                return false;
            }
        }

        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            if (UriUtils.isAppUri(uri)) {
                if (!IntentHelper.openUri(Html53583.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            if ("tel".equals(scheme)) {
                // ACTION_DIAL fills in the number in the dialer without placing the call.
                startIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openIntentUri(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            }
            if ("mailto".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            // With useExternalHandler on, every URL not matched above is sent to another app
            // unless it is a web URL. sms links then come here too, because of the check on the sms
            // branch above.
            if (useExternalHandler) {
                Uri intentUri = null;
                String intentUrl = null;
                try {
                    // Even with external handling on, web URIs still load inside the WebView.
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    intentUri = IntentFactory.toExternalUri(uri);
                    intentUrl = intentUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), intentUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = intentUrl;
                    return true;
                } catch (Exception e1) {
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    } else if (intentUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(intentUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = intentUrl;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = url;
                    return true;
                }
            }
            if ("file:///android_asset/webkit/".equals(url)) {
            	// Let the WebView load its own webkit page
            	return false;
			}
			if ("about:blank".equalsIgnoreCase(url)) {
                boolean reloadUrl = false;
                Uri parsed = Uri.parse(lastUrl);
                if (parsed != null) {
					scheme = parsed.getScheme();
                    reloadUrl = "mivorio".equals(scheme)
                        || "tel".equals(scheme)
                        || "mailto".equals(scheme)
                        || "geo".equals(scheme)
                        || "market".equals(scheme)
                        || "vnd.youtube".equals(scheme)
                        || "sms".equals(scheme)
                        || "smsto".equals(scheme);
				}
				if (reloadUrl) {
					handleUrl(view, parsed);
					return true;
				}
				view.loadUrl(lastUrl);
				return true;
			}
			// Ordinary URLs are recorded and returned as false so the WebView loads them in place.
			lastUrl = url;
			return false;
		}
		
		@Override
		public void onLoadResource(WebView view, String url) {
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// Clears the loading state, collapses the indicator and flushes cookies to storage.
			loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The flag is set before updateRefreshItem so that a menu created later in the same
			// load still sees it.
			loading = true;
            updateRefreshItem();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}
	}
	
	private final class ArchiveChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Each time the quota is exceeded it grows to twice the estimated size; an estimate of
			// 5 MB grants 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Granted at once if both location permissions are held. The final false in invoke
            // means the WebView does not remember the answer and asks again on the next request.
            if (geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html53583.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        android.support.v4.content.ContextCompat.checkSelfPermission(Html53583.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    pendingCallback = callback;
                    pendingOrigin = origin;
                    // With a rationale due, a dialog explains the request: yes starts the system
                    // request, while no or cancel denies the pending callback right away.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html53583.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Html53583.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html53583.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingCallback.invoke(pendingOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingCallback.invoke(pendingOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Html53583.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.yes, listener)
                                .setNegativeButton(android.R.string.no, listener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                        return;
                    }
                    // Without a rationale the system request starts directly, and its answer
                    // arrives in onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(Html53583.this, locationPermissions, 1);
                }
            } else {
                callback.invoke(origin,false,false);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Granted only if at least one result came back and every result is granted; an empty
        // results array counts as denied. Other request codes go to the base class.
        if (requestCode == 1 && pendingCallback != null && pendingOrigin != null) {
            boolean granted = false;
            if (grantResults.length > 0) {
                granted = true;
                for (int result: grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        granted =false;
                        break;
                    }
                }
            }
            // Both pending fields are cleared after answering so a later result cannot invoke the
            // same callback twice.
            pendingCallback.invoke(pendingOrigin, granted, false);
                pendingCallback = null;
            pendingOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static MivorioActivity.ActivityHelper checker = new MivorioActivity.ActivityHelper();

    @Override
    protected final boolean shouldShowAds() {
        // Whether ads show depends wholly on the shared static helper's answer for this activity.
        return checker.isEnabled(this, "none");
    }

    @Override
    protected final String getActivityType() {
        return "HTML Archive";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html53583_activity_title);
    }
}
