package com.mivorio.dev531164.app638277;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens links outside the app, and app links ("mivorio:") inside it.
 *
 * An app link names a class of the app and what to open there: {@code mivorio:Html53522/page.html}
 * opens an HTML section at that page, {@code mivorio:Audio179571/2} an audio section playing track
 * 2, {@code mivorio:Html53522} a section as it starts, and {@code mivorio:Market118166} runs a
 * handler.
 */
public final class IntentHelper
{
	private static final String PACKAGE = "com.mivorio.dev531164.app638277";
	private static final String NAVIGATION_PAGE = PACKAGE + ".NAVIGATION_PAGE";
	private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
	/**
	 * The store that this build of the app is made for: "Google Play", "Amazon" or "Samsung Apps".
	 */
	private static final String STORE = "Google Play";

	private IntentHelper()
	{
	}

	/**
	 * Opens a URL in the app that views it.
	 *
	 * @throws ActivityNotFoundException when no app does
	 */
	public static void openUrl(Context context, String url)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Needed when context is not an Activity, which can start an activity only in a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * @return the intent that opens an sms: or smsto: link in the messaging app
	 */
	public static Intent createIntent(Uri uri, String scheme)
	{
		// Only smsto takes ACTION_SENDTO; any other scheme, sms included, goes out as ACTION_VIEW.
		return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
	}

	/**
	 * Opens an app link.
	 *
	 * @return whether its target opened
	 */
	public static boolean openUri(Activity activity, Uri uri)
	{
		String target = uri.getSchemeSpecificPart();
		if(target == null)
		{
			return false;
		}
		int slash = target.indexOf('/');
		String className = slash < 0 ? target : target.substring(0, slash);
		// rest keeps its leading slash: "/page.html", or "" when there is none.
		String rest = slash < 0 ? "" : target.substring(slash);
		try
		{
			Class<?> targetClass = Class.forName(PACKAGE + "." + className);
			// A class that is not an Activity is a handler: built through its no-argument
			// constructor, then runIntent(Context) is called.
			if(!Activity.class.isAssignableFrom(targetClass))
			{
				targetClass.getMethod("runIntent", Context.class).invoke(targetClass.newInstance(), activity);
				return true;
			}
			Intent intent = new Intent(activity, targetClass);
			// The track number follows the slash: "/2" gives 2. A non-number throws
			// NumberFormatException, which makes this return false.
			if(rest.length() > 1 && className.startsWith("Audio"))
			{
				intent.putExtra(AUTO_PLAY_TRACK, Integer.parseInt(rest.substring(1)));
			}
			else if(rest.length() > 1)
			{
				// Other sections get the page with its slash, as "/page.html".
				intent.putExtra(NAVIGATION_PAGE, rest);
			}
			activity.startActivity(intent);
			return true;
		}
		catch(ReflectiveOperationException | RuntimeException e)
		{
			// An unknown class, a missing runIntent or constructor and a bad track number all end
			// here as not opened.
			return false;
		}
	}

	/**
	 * @return whether this build of the app is made for the Amazon store
	 */
	public static boolean isAmazonBuild()
	{
		return "Amazon".equals(STORE);
	}

	/**
	 * @return whether this build of the app is made for Samsung Apps
	 */
	public static boolean isSamsungBuild()
	{
		return "Samsung Apps".equals(STORE);
	}

	/**
	 * @param link a store link in Google Play's form, such as {@code details?id=<app id>}
	 * @return the link's app id, or "" when it names none
	 */
	public static String extractAppId(String link)
	{
		// The scheme is added only so that Uri parses the query: "details?id=x" gives "x".
		String id = Uri.parse("market://" + link).getQueryParameter("id");
		return id == null ? "" : id;
	}

	/**
	 * @param link a store link in Google Play's form
	 * @return the Samsung Apps page of the link's app, or null when the link names no app
	 */
	public static String getSamsungAppsUrl(Context context, String link)
	{
		String id = extractAppId(link);
		return id.length() == 0 ? null : "samsungapps://ProductDetail/" + id;
	}

	/**
	 * Opens a store page in the store's app, or on the web when no app opens it.
	 *
	 * @throws ActivityNotFoundException when no app opens the web page either
	 */
	public static void openMarketLink(Context context, String appUri, String webFallbackUrl)
	{
		try
		{
			openUrl(context, appUri);
		}
		catch(ActivityNotFoundException e)
		{
			// Only a missing app falls back; any other failure of the first start passes to the
			// caller.
			openUrl(context, webFallbackUrl);
		}
	}
}
