/*
 * Finds the launcher through the package manager's launch intent rather than by class name, so it
 * follows whatever the manifest declares. The screen walk, the menu listing and the PNG all run
 * after the main looper has been idled. MediaServer is started before the launch and stopped only
 * after the PNG has been written.
 */
package com.mivorio.dev531164.app638277;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Scanner;

/**
 * Starts the app on the Robolectric host, with the stand-in media server that the playlists
 * name: launches the launcher activity, prints the texts on its screen (a page in a WebView as its text, which the host does not draw) and writes a PNG of
 * the screen to target/start.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	@Test
	public void start() throws Exception
	{
		MediaServer.start();
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// asSubclass throws ClassCastException if the launch component is not an Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		View screen = activity.getWindow().getDecorView();
		System.out.println("== " + launcher.getSimpleName());
		print(activity, screen);
		// Top-level menu items are printed as they are, and their submenu items below them,
		// indented by two spaces. The inner loop's hasSubMenu check lets items without a submenu
		// print nothing more.
		Menu menu = ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
		for(int i = 0; i < menu.size(); i++)
		{
			MenuItem item = menu.getItem(i);
			System.out.println("menu: " + item.getTitle());
			for(int j = 0; item.hasSubMenu() && j < item.getSubMenu().size(); j++)
			{
				System.out.println("  " + item.getSubMenu().getItem(j).getTitle());
			}
		}

		// NATIVE graphics mode makes draw produce real pixels. The bitmap takes the laid-out size
		// of the decor view, and PNG ignores the quality value of 100. The target folder is
		// relative to the working directory and must already exist.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try(FileOutputStream out = new FileOutputStream("target/start.png"))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: target/start.png");
		MediaServer.stop();
	}

	/**
	 * Walks the view tree depth-first; a view that is not VISIBLE is skipped together with all its
	 * children.
	 */
	private static void print(Activity activity, View view) throws Exception
	{
		if(view.getVisibility() != View.VISIBLE)
		{
			return;
		}
		if(view instanceof TextView && ((TextView) view).getText().length() > 0)
		{
			System.out.println("text: " + ((TextView) view).getText());
		}
		if(view instanceof WebView)
		{
			String url = shadowOf((WebView) view).getLastLoadedUrl();
			System.out.println("page: " + url);
			String asset = "file:///android_asset/";
			if(url != null && url.startsWith(asset))
			{
				try(InputStream in = activity.getAssets().open(url.substring(asset.length()));
						Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A"))
				{
					// (?s) lets the dot cross lines, so the whole head block goes, then every tag
					// becomes a space and whitespace runs collapse. For example, "<p>Hi\n
					// there</p>" prints as "Hi there".
					String text = scanner.next().replaceAll("(?s)<head>.*</head>|<[^>]*>", " ").replaceAll("\\s+", " ").trim();
					System.out.println("  " + text);
				}
			}
		}
		if(view instanceof ViewGroup)
		{
			for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				print(activity, ((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
