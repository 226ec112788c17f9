/*
 * Hosts a WebView that shows HTML pages bundled under the activity's asset folder, opening a page
 * named in the launching intent, a saved WebView state or a default page from a string resource. A
 * nested WebViewClient decides for each navigation whether the WebView loads it or an intent sends
 * it to another app, and keeps the last handled URL so a later about:blank load can replay or
 * reload it. A nested WebChromeClient grows database quotas and answers geolocation prompts,
 * parking the WebView callback in fields until onRequestPermissionsResult settles it. Lifecycle
 * methods pause and resume the WebView and cookie syncing, while a loading flag drives the refresh
 * item's animation in the options menu.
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
import android.view.MenuInflater;
import android.view.MenuItem;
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

public class Html53563 extends MivorioActivity {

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
        return getString(R.string.Html53563_activity_title);
    }
    
    @Override
    protected final boolean shouldShowAds() {
    	return helper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
    }

    @Override
    public final void loadAds() {
    	super.loadAds();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

	MenuItem refreshItem;

	/**
	 * Expanding the refresh item's action view acts as the busy indicator; onPageFinished
	 * collapses it again. It does nothing until onCreateOptionsMenu has stored the item.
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

	WebView webView;
	int savedIndex = -1;
	private int lastIndex = -1;
	private boolean externalLinks = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so a menu created in the middle of a
	 * load can still start the animation.
	 */
	private boolean loading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Holds the WebView's geolocation callback and its origin while a permission request or
	 * rationale dialog is open; onRequestPermissionsResult invokes it and then clears both fields.
	 */
	private GeolocationPermissions.Callback pendingCallback = null;
	private String pendingOrigin = null;
	
    private static ActivityHelper helper = new ActivityHelper();
	private static String[] locationPermissions = {
		android.Manifest.permission.ACCESS_FINE_LOCATION,
		android.Manifest.permission.ACCESS_COARSE_LOCATION
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setActivityTitle(R.string.Html53563_activity_title);

		// The CookieSyncManager instance must exist before onPause, onResume and onPageFinished
		// call getInstance on it.
		CookieSyncManager.createInstance(this);

		webView = (WebView)this.findViewById(R.id.webView1);
		webView.setWebChromeClient(new HtmlChromeClient());
        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);
        
		webView.setWebViewClient(new HtmlUrlClient());
		webView.getSettings().setJavaScriptEnabled(true);
		
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		
		// Points Web SQL storage at the app's own databases directory, built from the package
		// name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// Downloads are handed to any app that can view the URL with its MIME type; if none
		// exists, IntentHelper gets the URL instead.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});
		
		String url = "";
		Intent intent = getIntent();
		if (intent != null)
			url = intent.getStringExtra("com.mivorio.dev531164.app638277.NAVIGATION_PAGE");
		
		// A missing or empty page extra falls back to saved state on recreation, or else to the
		// default page resource.
		if (url == null || url.equals("")) {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				url = getString(R.string.Html53563_webview_content);
				webView.loadUrl(url);
			}
		} else {
			String wv = "file:///android_asset/Html53563" + url;
			if (isInsideAssetFolder(Uri.parse(wv).getPath()))
				webView.loadUrl(wv);
			else
				webView.loadUrl(getString(R.string.Html53563_webview_content));
		}
				
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}
	
	private final class HtmlUrlClient extends WebViewClient {
        
		String lastUrl = "";
		
        /**
         * Returns true when the WebView must not load the URI itself. The order of checks decides
         * which handler wins. App URIs come first, then dial, SMS (only while externalLinks is
         * off), mail, map, market and video schemes, and then the external-link mode. Each handled
         * URI is written to lastUrl so an about:blank load can redo it.
         */
        private boolean handleUrl(WebView view, Uri uri) {
        	String scheme = uri.getScheme();
    		String url = uri.toString();
    		
    		if (UriUtils.isAppUri(uri)) {
    			if (!IntentHelper.openUri(Html53563.this, uri)) {
    				Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();					
    			}
    			lastUrl = uri.toString();
    			return true;
    		} else if ("tel".equals(scheme)) {
				// IntentFactory.buildUri also gets a numeric argument, and it differs between
				// schemes.
				launchWithFallback(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
    		} else if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
    			launchExternal(IntentFactory.buildUri(uri, 5432), scheme);
    			return true;
    		} else if ("mailto".equals(scheme)) {
				launchWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
    		} else if ("geo".equals(scheme)) {
				launchWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
    		} else if ("market".equals(scheme)) {
    			launchWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
    			return true;
    		} else if ("vnd.youtube".equals(scheme)) {
    			launchWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
    			return true;
    		} else if (externalLinks) {
    			Uri externalUri = null;
            	try {
            		if (UriUtils.isWebUri(uri)) {
            			lastUrl = url;
                        return false;
            		} else {
            			externalUri = IntentFactory.toExternalUri(uri);
            			url = externalUri.toString();
            		}
            		
            		try {
            			IntentHelper.openUrl(view.getContext(), url);
            		} catch (ActivityNotFoundException ex) {
        				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
            		
            		lastUrl = url;
					return true;
            	} catch (Exception ex) {
            		if (UriUtils.isWebUri(uri)) {
            			Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
            		} else if (externalUri != null) {
            			Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
            			lastUrl = url;
            			return true;
            		} else {
            			Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
            		}
            		
					lastUrl = url;
					return true;
            	}
            } else if ("file:///android_asset/webkit/".equals(url)) {
            	return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
            	Uri lastUri = Uri.parse(lastUrl);
            	if (lastUri != null) {
            		String lastScheme = lastUri.getScheme();
            		boolean isMivorioSpecialUri = "mivorio".equals(lastScheme)
        					|| "tel".equals(lastScheme)
        					|| "mailto".equals(lastScheme)
        					|| "geo".equals(lastScheme)
        					|| "market".equals(lastScheme)
        					|| "vnd.youtube".equals(lastScheme)
        					|| "sms".equals(lastScheme)
        					|| "smsto".equals(lastScheme);

        			if (isMivorioSpecialUri) {
        				handleUrl(view, lastUri);
        				return true;
        			}
            	}

    			view.loadUrl(lastUrl);
    			return true;
            } else {
                lastUrl = url;
                return false;
            }
        }

        /**
         * lastUrl is set before the launch, so it is recorded even if no app accepts the intent.
         * On failure a toast is shown and false is returned.
         */
        private boolean launchExternal(Uri target, String scheme) {
        	lastUrl = target.toString();
        	
        	try {
        		Intent intent = IntentHelper.createIntent(target, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
        }
        
        /**
         * Starts the given action on the URI. An errorMessageRes of 0 suppresses the toast when no
         * activity can handle it.
         */
        private boolean launchWithFallback(String action, Uri target, int errorMessageRes) {
        	lastUrl = target.toString();
        	
        	try {
        		Intent intent = new Intent(action, target);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorMessageRes != 0)
					Toast.makeText(getApplicationContext(), errorMessageRes, Toast.LENGTH_SHORT).show();
				return false;
			}
        }

		@TargetApi(Build.VERSION_CODES.N)
		@Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
            return handleUrl(view, req.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is recorded and blocked rather than parsed.
            if (url != null && !url.equals("")) {
            	Uri uri = Uri.parse(url);
            	return handleUrl(view, uri);
            } else {
            	lastUrl = url;
            	return true;
            }
        }
        
		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			loading = false;
			if (refreshItem != null)
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			
			// Flushes cookies to storage after each page so they survive process death.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			loading = true;
			startRefreshAnimation();
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view,
				String url) {
			return super.shouldInterceptRequest(view, url);
		}
	}
	
	private final class HtmlChromeClient extends WebChromeClient {
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the size the page asked for. For example, an estimatedSize of 5 MB
			// gives a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		
		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin,
				final GeolocationPermissions.Callback callback) {
			// With geolocation off, every prompt is rejected at once. With it on, the page gets
			// location only if both fine and coarse permissions are granted, now or through the
			// request below.
			if (geolocationEnabled) {
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Html53563.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& android.support.v4.content.ContextCompat.checkSelfPermission(Html53563.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					// permission already granted
					callback.invoke(origin, true, false);
					return;
				} else {
					pendingCallback = callback;
					pendingOrigin = origin;
					
					// A rationale dialog is shown first when the system asks for one. Both "no"
					// and cancelling reject the pending callback, while "yes" starts the
					// permission request.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html53563.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
							|| ActivityCompat.shouldShowRequestPermissionRationale(Html53563.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
						
						DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// Request code 1 is the value that onRequestPermissionsResult
									// checks for.
									ActivityCompat.requestPermissions(Html53563.this, locationPermissions, 1);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									// reject
									pendingCallback.invoke(pendingOrigin, false, false);
									break;
								case DialogInterface.BUTTON_NEUTRAL:
									break;
								}
							}
						};
						
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							public final void onCancel(DialogInterface dialog) {
								pendingCallback.invoke(pendingOrigin, false, false);
							}
						};
						
						android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(Html53563.this)
						.setMessage(message)
						.setPositiveButton(android.R.string.yes, clickListener)
						.setNegativeButton(android.R.string.no, clickListener)
						.setOnCancelListener(cancelListener);
						
						alert.create().show();
						
					} else {
						ActivityCompat.requestPermissions(Html53563.this, locationPermissions, 1);
					}
				}
			} else {
				// reject
				callback.invoke(origin, false, false);
			}
		}
		
		
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.webview_options_menu, menu);
		// The item is looked up each time the menu is built, because startRefreshAnimation and
		// onPageFinished act on this reference.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading)
			startRefreshAnimation();
		
		return super.onCreateOptionsMenu(menu);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			// The refresh item is always consumed, even before the WebView exists.
			if (webView != null)
				webView.reload();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// WebView.onPause and onResume are called by name through reflection; if the call fails,
		// the error is ignored.
		invokeWebViewMethod("onPause");
		// Cookie syncing stops while the activity is paused and starts again in onResume.
		CookieSyncManager.getInstance().stopSync();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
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
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the back/forward list in the bundle that onCreate passes to restoreState when no
		// page extra is given.
		webView.saveState(outState);
	}

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the WebView history and only leaves the activity once there is
        // none.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    // Returns true if the decoded path resolves to a location under the activity's asset folder.
    private static boolean isInsideAssetFolder(String path) {
    	// The path is checked against the asset root without the file scheme, because the caller
    	// passes Uri.getPath.
    	String base = "/android_asset/Html53563";
    	if (path == null || !path.startsWith(base))
    		return false;
    	// Counts directory depth below the root. Any ".." that would go above it fails, and empty
    	// and "." segments are skipped. For "/android_asset/Html53563/a/../../x", "a" gives 1, the
    	// first ".." gives 0 and the second gives -1, so the result is false. Backslashes are
    	// treated as separators too.
    	int depth = 0;
    	for (String segment : path.substring(base.length()).replace('\\', '/').split("/")) {
    		if (segment.equals("..")) {
    			if (--depth < 0)
    				return false;
    		} else if (segment.length() > 0 && !segment.equals(".")) {
    			depth++;
    		}
    	}
    	return true;
    }

    // Calls a no-argument WebView method by name, ignoring any failure.
    private void invokeWebViewMethod(String name) {
    	if (webView == null)
    		return;
    	
    	Method m = null;
    	try {
    		// Only public no-argument methods are found, since getMethod is called with no
    		// parameter types.
    		m = WebView.class.getMethod(name);
    		m.invoke(webView);
    	} catch (NoSuchMethodException e) {
    	} catch (IllegalAccessException e) {
    	} catch (InvocationTargetException e) {
    	}
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Results for other request codes, or arriving when no geolocation prompt is pending, go
		// to the superclass.
		if (requestCode != 1 || pendingCallback == null || pendingOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		
		boolean allGranted;
		// Location is allowed only if every result is granted. An empty array, which the system
		// sends when the request is interrupted, counts as a denial. For example, results of
		// [GRANTED, DENIED] give false.
		if (grantResults.length > 0) {
			allGranted = true;
			for (int r : grantResults) {
				if (r != PackageManager.PERMISSION_GRANTED) {
					allGranted = false;
					break;
				}
			}
		} else {
			allGranted = false;
		}
		
		pendingCallback.invoke(pendingOrigin, allGranted, false);
		// Clearing the pending fields sends any later result straight to the superclass.
		pendingCallback = null;
		pendingOrigin = null;
	}
    
}
