/*
 * Displays bundled HTML pages in a WebView. An inner WebViewClient sends app, phone, SMS, mail,
 * map, market and video links to other apps by intent, and lets ordinary pages load in place. An
 * inner WebChromeClient answers page geolocation prompts, asking for the two location runtime
 * permissions when needed. It keeps the origin and callback in fields until
 * onRequestPermissionsResult or a dialog delivers the answer. onCreate configures the WebView and
 * picks the start page, and the lifecycle and key handlers keep the WebView, cookie syncing and
 * refresh menu item in step with the activity.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Html53543 extends MivorioActivity {
	/**
	 * Static, so every instance shares it; in this class it only decides whether ads are shown.
	 */
	private static MivorioActivity.ActivityHelper sharedHelper = new MivorioActivity.ActivityHelper();

	WebView webView;
    int savedIndex = -1;
    private int pendingCode = -1;

    /**
     * When true, handleUrl skips the in-app SMS handling and sends every non-web URI to an outside
     * app instead of loading it.
     */
    private boolean openExternally = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu created mid-load still gets
     * its refresh animation in onCreateOptionsMenu.
     */
    private boolean isLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handler; while false,
     * every page location request is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the four zoom and viewport settings applied in onCreate.
     */
    private boolean zoomSupported = true;

	/**
	 * Null until onCreateOptionsMenu runs, which is why every use checks it first.
	 */
	MenuItem refreshItem;

    /**
     * Set by the geolocation prompt before any permission request or dialog, then answered and
     * cleared in onRequestPermissionsResult; only one request is held, so a second prompt replaces
     * the first.
     */
    private GeolocationPermissions.Callback pendingCallback = null;
    private String pendingOrigin = null;
    /**
     * Index 0 and 1 are checked one by one in the prompt handler, and the whole array is requested
     * under request code 1.
     */
    private static String locationPermissions[] = {
        "android.permission.ACCESS_FINE_LOCATION",
        "android.permission.ACCESS_COARSE_LOCATION"
    };

    // Calls a no-argument WebView method by reflection, ignoring any failure.
    private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				// getMethod finds only public methods, inherited ones included, that take no
				// arguments.
				Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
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
	protected final boolean shouldShowAds() {
		// The decision is delegated to the shared helper with the key "none".
		return sharedHelper.isEnabled(this, "none");
	}

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html53543_activity_title);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        // Places the default ad placement into the contentAdLayout container after the base class
        // has done its own ad work.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

	/**
	 * The expanded refresh action view is the loading indicator; onPageFinished collapses it
	 * again.
	 */
	protected final void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		}
	}

	/**
	 * lastUrl holds the latest URL this client loaded or sent out, and is what the about:blank
	 * branch of handleUrl replays.
	 */
	private final class PageUrlClient extends WebViewClient {
		String lastUrl = "";

		/**
		 * Records the URI as lastUrl before trying, so even a failed launch is remembered. Any
		 * exception from starting the activity shows the errorId toast (skipped when errorId is 0)
		 * and yields false, though handleUrl ignores the result and returns true either way.
		 */
		private boolean launchIntentWithFallback(String actionView, Uri uri, int errorId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(actionView, uri);
				startActivity(intent);
			} catch (Exception e) {
				if (errorId != 0) {
					Toast.makeText(getApplicationContext(), errorId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
			return true;
		}

        /**
         * Same pattern, but IntentHelper builds the intent from the URI and scheme, and a failure
         * always shows the generic no-app message.
         */
        private boolean launchUriIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();

			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
			}
            return true;
        }

        /**
         * Returns true when the URL was handled here and the WebView must not load it, and false
         * to let the WebView load it. Checks run in order: app URIs, tel, sms and smsto, mailto,
         * geo, market, vnd.youtube, then the external mode, then the asset and about:blank special
         * cases.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // App URIs are never loaded in the WebView; a failed open only adds a toast showing
            // the URI's display string.
            if (UriUtils.isAppUri(uri)) {
            	if (!IntentHelper.openUri(Html53543.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;
            }
            
			if ("tel".equals(scheme)) {
				// ACTION_DIAL opens the dialer with the number filled in, without placing the
				// call.
				launchIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
				return true;
			}

            // With openExternally set, SMS links skip this branch and fall into the external
            // handling below.
            if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchUriIntent(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            }

			if ("mailto".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}

			if ("geo".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			
			if ("market".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
			}

			if ("vnd.youtube".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
			}


            // With openExternally set, every URL not caught by the scheme checks above leaves this
            // method here. Web and file URIs still load in the WebView; anything else is rebuilt with
            // toExternalUri and sent to the browser. If rebuilding throws, fixedUri stays null
            // and the final branch reports the raw URI.
            if (openExternally) {
                Uri fixedUri = null;
                String fixedUrl = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = url;
                        return false;
                    } else {
                        fixedUri = IntentFactory.toExternalUri(uri);
                        fixedUrl = fixedUri.toString();
                        try {
                            IntentHelper.openUrl(view.getContext(), fixedUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = fixedUrl;
                        return true;
                    }
                } catch (Exception e) {
                    // fall through to the error toast below
                }

                // Reached only when something in the try threw. A non-null fixedUri means the
                // rebuild worked but opening it failed, so the rebuilt URL is both reported and
                // recorded; if toExternalUri itself threw, the last branch reports the raw URI.
                if (UriUtils.isWebUri(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                } else if (fixedUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(fixedUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = fixedUrl;
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = url;
                return true;
            }

			// The asset webkit folder URL is always left to the WebView.
			if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			}

			// Rather than showing a blank page, replays lastUrl: if its scheme is one sent to
			// other apps, handleUrl runs on it again, otherwise the WebView reloads it. For
			// example, after a mailto link, lastUrl is that mailto URI, so a blank navigation
			// reopens the mail app.
			if ("about:blank".equalsIgnoreCase(url)) {
				Uri lastUri = Uri.parse(lastUrl);
				boolean handleLastUrl = false;
				if (lastUri != null) {
                    scheme = lastUri.getScheme();
                    handleLastUrl = "mivorio".equals(scheme)
                            || "tel".equals(scheme)
                            || "mailto".equals(scheme)
                            || "geo".equals(scheme)
                            || "market".equals(scheme)
                            || "vnd.youtube".equals(scheme)
                            || "sms".equals(scheme)
                            || "smsto".equals(scheme);
				}

				if (handleLastUrl) {
					handleUrl(view, lastUri);
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			}

			// Any other URL loads in place and becomes the new lastUrl.
			lastUrl = url;
			return false;
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Older callback; an empty or null URL is swallowed by returning true, so the WebView
			// does not navigate.
			if (url != null && !url.equals("")) {
				return handleUrl(view, Uri.parse(url));
			}
			lastUrl = url;
			return true;
		}

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // API 24 and later pass the request's Uri straight in, giving the same routing as the
            // string variant.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            isLoading = true;
            startRefreshAnimation();
        }

        @Override
		public final void onPageFinished(WebView view, String url) {
			isLoading = false;
			if (refreshItem != null) {
				MenuItemCompat.collapseActionView(refreshItem);
			}

            // Flushes cookies to storage after each page; getInstance depends on createInstance
            // having run in onCreate.
            CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Defers to the default, which returns null so the WebView fetches the resource
            // itself.
            return super.shouldInterceptRequest(view,url);
        }
	}

	@Override
    public void onBackPressed() {
		super.onBackPressed();
    }

    private final class ChromeEventClient extends WebChromeClient {
        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // With both location permissions already granted, the origin is allowed at once;
                // the last argument false means the choice is not remembered.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html53543.this, locationPermissions[0]) == PackageManager.PERMISSION_GRANTED
                        && android.support.v4.content.ContextCompat.checkSelfPermission(Html53543.this, locationPermissions[1]) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }
                pendingCallback = callback;
                pendingOrigin = origin;
                // When no rationale is needed for either permission, the system request goes out
                // directly; otherwise a dialog explains first, its yes button makes the same
                // request and its no button or a cancel denies.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(Html53543.this, locationPermissions[0])
                    && !ActivityCompat.shouldShowRequestPermissionRationale(Html53543.this, locationPermissions[1])) {
                    ActivityCompat.requestPermissions(Html53543.this, locationPermissions, 1);
                    return;
                }

                String message = getString(R.string.location_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Html53543.this, locationPermissions, 1);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Answers from the stored fields, which stay set here; only
                                // onRequestPermissionsResult clears them.
                                pendingCallback.invoke(pendingOrigin, false, false);
                                break;
                            default:
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingCallback.invoke(pendingOrigin, false, false);
                    }
                };

                new AlertDialog.Builder(Html53543.this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.yes, listener)
                        .setNegativeButton(android.R.string.no, listener)
                        .setOnCancelListener(cancelListener)
                        .create()
                        .show();
            } else {
                callback.invoke(origin, false, false);
            }
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Html53543_activity_title);

        // Must come before any getInstance call in onPageFinished, onPause or onResume.
        CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);

        // Both clients are attached before the first loadUrl below, so the start page is routed
        // through them.
        webView.setWebChromeClient(new ChromeEventClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
		webView.setWebViewClient(new PageUrlClient());

		webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // Web database files go under the app's own data folder, built from its package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed content mode and third-party cookie settings exist only from Lollipop, hence the
        // version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomSupported);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomSupported);
        webView.getSettings().setLoadWithOverviewMode(zoomSupported);
        webView.getSettings().setUseWideViewPort(zoomSupported);

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                // Offers the download to any app that can view its MIME type; if none exists, the
                // URL is opened through IntentHelper instead.
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimeType);

                try {
                    startActivity(intent);
                    return;
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

		String startUrl = "";

		Intent intent = this.getIntent();
		if (intent != null) {
			startUrl = intent.getStringExtra("com.mivorio.dev531164.app638277.NAVIGATION_PAGE");
		}

		if (startUrl != null && !startUrl.equals("")) {
			webView.loadUrl("file:///android_asset/Html53543" + startUrl);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html53543_webview_content));
		}

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// If a page is already loading when the menu is built, the refresh animation starts at
		// once.
		refreshItem = menu.findItem(R.id.refresh);
		if (isLoading) {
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
		// Back first steps through the WebView history; only with no history left does the
		// activity handle it.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Consumes the item even when there is no WebView to reload.
		case R.id.refresh:
			if (webView != null) {
                webView.reload();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
    protected void onPause() {
		super.onPause();
		// Pauses the WebView through reflection and stops cookie syncing; onResume undoes both in
		// reverse.
		invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a pending prompt is handled here. An empty result array, as
        // when the request is interrupted, counts as denied, and so does any denied entry:
        // [GRANTED, DENIED] gives false. The pending fields are then cleared.
        if (requestCode == 1 && pendingCallback != null && pendingOrigin != null) {
            boolean allAllowed = true;
            if (grantResults.length > 0) {
                for (int i : grantResults) {
                    if (i != PackageManager.PERMISSION_GRANTED) {
                        allAllowed = false;
                        break;
                    }
                }
            } else {
                allAllowed = false;
            }

            pendingCallback.invoke(pendingOrigin, allAllowed, false);
            pendingCallback = null;
            pendingOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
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
    	// Stores the WebView history so onCreate can restore it when no start-page extra is given.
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
}
