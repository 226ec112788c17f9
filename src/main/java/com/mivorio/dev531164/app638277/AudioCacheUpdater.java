package com.mivorio.dev531164.app638277;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY, at PATH) in a cache file that is not AudioCacheService's
 * current one (AUDIO_CACHE_FILENAME): in its registered map if there is one, else in the file's
 * map, and writes that map back. It reports SAVED or ERROR with the request's extras (KEY, PATH,
 * AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it goes to the foreground at once.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The file name comes from AUDIO_CACHE_FILENAME, not FILENAME as in the loader and saver.
        String fileName = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.PATH");
        String result = "ERROR";
        // Any other action changes nothing and reports ERROR.
        if ("com.mivorio.dev531164.app638277.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            try {
                File file = getFileStreamPath(fileName);
                AudioCacheMap map = AudioCacheService.getMap(fileName);
                if (map == null) {
                    // A map loaded or created here is not registered, so it is only written back
                    // to the file.
                    map = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(null);
                }
                // Only the last path segment is kept. getFilePath joins it to the cache directory,
                // so the copy is found only when PATH lies there.
                map.setFileName(key, new File(path).getName());
                map.setCached(key, true);
                // The status is set last. Each setter notifies the map's statusListener, so
                // listeners of a registered map see the file name and cached flag already in place
                // when DOWNLOADED arrives.
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                map.save(file);
                result = "SAVED";
            } catch (IOException e) {
                Log.e("AudioCacheUpdater", "unable to update " + fileName, e);
            }
        }
        Intent broadcast = new Intent("com.mivorio.dev531164.app638277.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
