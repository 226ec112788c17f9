package com.mivorio.dev531164.app638277;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files and registers its map with AudioCacheService
 * under that name, then reports LOADED, FILE_NOT_FOUND or ERROR with the request's extras
 * (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.FILENAME");
        // getFileStreamPath takes a bare name inside the app's files directory and throws
        // IllegalArgumentException for a name holding a path separator.
        File file = getFileStreamPath(fileName);
        // A missing file is not an error: nothing is registered and FILE_NOT_FOUND is reported.
        String result = "FILE_NOT_FOUND";
        if (file.exists()) {
            try {
                AudioCacheService.registerMap(fileName, AudioCacheMap.load(file));
                result = "LOADED";
            } catch (IOException e) {
                Log.e("AudioCacheLoader", "unable to load " + fileName, e);
                result = "ERROR";
            }
        }
        // The result word ends the action, as in "...AudioCacheLoader.broadcast.LOADED".
        Intent broadcast = new Intent("com.mivorio.dev531164.app638277.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied so receivers can match the reply to their request.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
