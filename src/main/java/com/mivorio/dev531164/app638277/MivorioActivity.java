package com.mivorio.dev531164.app638277;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;

/**
 * The base of every section. It lays the section out, shows its title, loads ads where the
 * section allows them, and offers the navigation between the sections that
 * {@link #getActivityClasses()} names.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
	/**
	 * Decides from the ad network configured for a screen whether ads are shown there; "none"
	 * means no ads.
	 */
	public static class ActivityHelper
	{
		public boolean isEnabled(Context context, String adNetwork)
		{
			// null counts as no ad network, like "none"; any other name, even an unknown one,
			// enables ads.
			return adNetwork != null && !"none".equals(adNetwork);
		}
	}

	/**
	 * @return the class names of the sections that the navigation offers
	 */
	public abstract String[] getActivityClasses();

	protected abstract String getActivityTitle();

	/**
	 * @return the kind of section, which names the screen in analytics
	 */
	protected abstract String getActivityType();

	protected abstract boolean shouldShowAds();

	/**
	 * Sets the content view; onCreate calls it before the section looks up its views.
	 */
	protected abstract void setContentLayout();

	public void loadAds()
	{
	}

	/**
	 * Tells the section the toolbar's colours once it is laid out.
	 *
	 * @param backgroundColor the toolbar colour, or -1 to leave it
	 * @param accentColor     the tint colour, or -1 to take it from the toolbar theme
	 */
	protected void applyColors(int backgroundColor, int accentColor)
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Set first, so the section's views exist for the title, the ads and the subclass's own
		// onCreate.
		setContentLayout();
		setTitle(getActivityTitle());
		Analytics.trackEvent(getActivityType(), "View", getClass().getSimpleName());
		if(shouldShowAds())
		{
			loadAds();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// Read in onPostCreate, after the layout and the subclass's onCreate. -1 when the theme
		// has no colorPrimary, which leaves the toolbar colour.
		TypedArray colors = obtainStyledAttributes(new int[]{R.attr.colorPrimary});
		int toolbarColor = colors.getColor(0, -1);
		// The TypedArray goes back to a shared pool and must not be used after this.
		colors.recycle();
		applyColors(toolbarColor, -1);
	}

	protected void setActivityTitle(int titleResId)
	{
		setTitle(titleResId);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return createOptionsMenu(getMenuInflater(), menu);
	}

	/**
	 * Adds the navigation to the section's menu: one item a section, which opens it.
	 */
	protected boolean createOptionsMenu(MenuInflater inflater, Menu menu)
	{
		SubMenu sections = menu.addSubMenu(Menu.NONE, R.id.sections, Menu.CATEGORY_SECONDARY, R.string.sections);
		sections.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		for(String className : getActivityClasses())
		{
			// The title is looked up by name: class "Html53522" uses string
			// "Html53522_activity_title", and the class name shows when there is none.
			int titleResId = getResources().getIdentifier(className + "_activity_title", "string", getPackageName());
			CharSequence title = titleResId != 0 ? getText(titleResId) : className;
			// Each item carries its own intent, so choosing it opens the section without a case in
			// onOptionsItemSelected.
			sections.add(title).setIntent(new Intent().setClassName(this, getPackageName() + "." + className));
		}
		return true;
	}
}
