package com.mivorio.dev531164.app638277;

import android.net.Uri;

/**
 * Builds the URIs that the HTML sections send to other apps.
 */
public final class IntentFactory
{
	private IntentFactory()
	{
	}

	/**
	 * @param uri  a link for another app
	 * @param code the kind of link (5432 dial, sms and market; 5418 mail and map; 5383 video),
	 *             which the URI does not change with
	 * @return the link with its scheme in lower case, as intent filters match it
	 */
	public static Uri buildUri(Uri uri, int code)
	{
		return uri.normalizeScheme();
	}

	/**
	 * @param number a phone number
	 * @param code   the kind of link, as for {@link #buildUri(Uri, int)}
	 * @return the dial URI for the number
	 */
	public static Uri buildUri(String number, int code)
	{
		// fromParts encodes the number as the opaque part, so a '#' stays in the number instead of
		// starting a fragment.
		return Uri.fromParts("tel", number, null);
	}

	/**
	 * @return the URI that an outside app opens for a link
	 */
	public static Uri toExternalUri(Uri uri)
	{
		return uri.normalizeScheme();
	}
}
