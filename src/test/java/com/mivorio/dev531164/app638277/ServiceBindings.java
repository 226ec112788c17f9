package com.mivorio.dev531164.app638277;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * Robolectric binds no service by itself: this gives the audio sections' binds the binders of a
 * running AudioService and AudioCacheService, as a device would.
 */
final class ServiceBindings
{
	final AudioService audio;
	final AudioCacheService cache;

	ServiceBindings()
	{
		Application app = RuntimeEnvironment.getApplication();
		ShadowApplication host = shadowOf(app);
		Intent audioIntent = new Intent("com.mivorio.dev531164.app638277.audio.action.START", null, app, AudioService.class);
		audio = Robolectric.buildService(AudioService.class, audioIntent).create().get();
		host.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(audioIntent));
		Intent cacheIntent = new Intent(app, AudioCacheService.class);
		cache = Robolectric.buildService(AudioCacheService.class, cacheIntent).create().get();
		host.setComponentNameAndServiceForBindServiceForIntent(cacheIntent, new ComponentName(app, AudioCacheService.class), cache.onBind(cacheIntent));
	}
}
