package com.mivorio.dev531164.app638277;

import android.net.Uri;

/**
 * Tests and display forms of the links that the HTML sections handle.
 */
public final class UriUtils
{
	/**
	 * Longest display form that a message shows whole.
	 */
	private static final int DISPLAY_LENGTH = 60;

	private UriUtils()
	{
	}

	/**
	 * @return whether the link is an app link ("mivorio:"), which the app opens itself
	 */
	public static boolean isAppUri(Uri uri)
	{
		// A link without a scheme has a null scheme and gives false.
		return "mivorio".equalsIgnoreCase(uri.getScheme());
	}

	/**
	 * @return whether the WebView loads the link itself (web and file links)
	 */
	public static boolean isWebUri(Uri uri)
	{
		String scheme = uri.getScheme();
		// A relative link, without a scheme, counts as none of these.
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme) || "file".equalsIgnoreCase(scheme);
	}

	/**
	 * @return the link as a reader sees it, with escapes decoded
	 */
	public static String toDisplayString(Uri uri)
	{
		return Uri.decode(uri.toString());
	}

	/**
	 * @return the text cut to a length that a message can show, ending in an ellipsis when cut
	 */
	public static String formatForDisplay(String text)
	{
		// null comes back unchanged.
		if(text == null || text.length() <= DISPLAY_LENGTH)
		{
			return text;
		}
		// 59 characters and the ellipsis make exactly 60, so a 61-character text loses two.
		return text.substring(0, DISPLAY_LENGTH - 1) + "\u2026";
	}

	/**
	 * @return the phone number of a tel: link, as written
	 */
	public static String getPhoneNumber(Uri uri)
	{
		return uri.getSchemeSpecificPart();
	}

	/**
	 * @return the dialer's form of a tel: link, "tel:" and the number without spaces or slashes;
	 *         a "#" of the number, which a parsed link holds as its fragment, is encoded
	 */
	public static Uri toDialUri(Uri uri)
	{
		// "tel:+1 555/12#9" gives "+1 555/12" and fragment "9", so the number is "+1 555/12#9".
		String number = uri.getSchemeSpecificPart() + (uri.getFragment() == null ? "" : "#" + uri.getFragment());
		// "+" and "*" stay as dial characters and "#" becomes %23, so it is not parsed as a
		// fragment again. The example gives "tel:+155512%239".
		return Uri.parse("tel:" + Uri.encode(number.replaceAll("[\\s/]", ""), "+*"));
	}
}
