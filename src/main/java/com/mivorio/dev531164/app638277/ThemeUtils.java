package com.mivorio.dev531164.app638277;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours and styles from themes, which the audio sections tint their controls with: a section
 * takes the style that its toolbar_theme attribute names, and the text colours of that style.
 */
public final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/**
	 * @return the colour that attr holds in the context's theme, or 0 when it holds none
	 */
	public static int resolveColor(Context context, int attr)
	{
		// With resolveRefs true a reference is followed to its end, and false comes back when the
		// theme lacks attr.
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true))
		{
			return 0;
		}
		// A colour resource, even a state list, gives its default colour; a literal colour sits in
		// data. A transparent black yields 0 and so cannot be told from no colour.
		return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
	}

	/**
	 * @return the resource, such as a style, that attr refers to in the context's theme, or 0
	 */
	public static int resolveResourceId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/**
	 * @return the context with the style themeResId laid over its theme
	 */
	public static Context getThemedContext(Context context, int themeResId)
	{
		return new ContextThemeWrapper(context, themeResId);
	}

	/**
	 * @return the primary text colour of a themed context: the tint of the controls drawn on it
	 */
	public static int getTextColor(Context themedContext)
	{
		return resolveColor(themedContext, android.R.attr.textColorPrimary);
	}

	/**
	 * @return the secondary text colour of a themed context, which inactive controls take, or
	 *         fallback when its theme has none
	 */
	public static int getSecondaryColor(Context themedContext, int fallback)
	{
		int color = resolveColor(themedContext, android.R.attr.textColorSecondary);
		// Transparent black also reads as 0 and takes the fallback.
		return color != 0 ? color : fallback;
	}
}
