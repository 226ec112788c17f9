/*
 * Keeps an in-memory map of cached audio downloads for one current cache file, starts downloads,
 * loads and saves that map through separate worker services, and reports each change as a local
 * broadcast. Requests arrive as onStartCommand actions or as calls on the bound service, and the
 * work goes by intent to FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater.
 * Their results come back to the four receivers registered in onCreate. Shared fields tie the
 * steps together: cacheMap and currentFile name the active map, and a static registry holds maps
 * by cache file name. savingFile and loadingFile track one save and one load, while pendingCount
 * and queuedDownloads decide when the foreground notification can be removed. A status change
 * stamps lastChangeTime, and when a download batch ends or the service is destroyed, the map is
 * saved only if that stamp is newer than the last confirmed save.
 */
package com.mivorio.dev531164.app638277;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach the public methods through the binder returned by onBind, and started
 * clients use the actions dispatched in onStartCommand; both paths act on the same cacheMap.
 */
public class AudioCacheService extends Service implements CacheBinding {
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of download calls still holding the foreground notification; each release path clamps
     * it at zero, so extra releases do not drive it negative.
     */
    private int pendingCount;
    /**
     * URIs handed to a downloader and not yet finished; created lazily and set back to null once
     * emptied, so every reader checks for null first.
     */
    private Set<String> queuedDownloads;
    /**
     * Static so it outlives a service instance, keyed by cache file name; created on the first
     * registerMap call, and being a ConcurrentHashMap it may be read and written from more than
     * one thread.
     */
    private static Map<String, AudioCacheMap> mapRegistry;
    /**
     * Optional listener told of each status change, after the STATUS_CHANGE broadcast has gone
     * out.
     */
    private CacheBinding.StatusListener externalListener;
    /**
     * Name of the cache file that cacheMap belongs to; empty until switchFile sets it, and used as
     * the default name for SAVE_CACHE and LOAD_CACHE requests without one.
     */
    private String currentFile = "";

    //The file currently being saved, and the one currently being loaded.
    private String savingFile;
    /**
     * Loader CANCELLED, FILE_NOT_FOUND and ERROR results are applied only when their name matches
     * this; it is reset to empty when the loader receiver is registered or unregistered and after
     * a load result is handled.
     */
    private String loadingFile;
    /**
     * Cleared by loadFile and by a finished plain load when they handle the same name, so a
     * waiting file is not loaded a second time.
     */
    private String pendingFile = ""; //File to load when save is finished.

    /**
     * Each receiver is created and registered once in onCreate and unregistered and nulled in
     * onDestroy; the null checks make both steps harmless to repeat.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Carries both the outgoing status broadcasts and the incoming worker results; it is assigned
     * in onCreate, so it must be set before any broadcast method runs.
     */
    LocalBroadcastManager broadcastManager;

    //A save is due when the last change is newer than the last save.
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Example: a change at 100, a save started at 150, another change at 180 and SAVED at 200
     * leave lastSaveTime at 150, so 180 > 150 keeps a save due for the later change.
     */
    private long saveStartTime;

    /**
     * Turns delete results from the map into broadcasts: success sends DELETED with the source
     * path, and failure sends ERROR with a formatted message. The same listener is attached to
     * each map this service adopts as cacheMap.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String fileName, String sourcePath, boolean success) {
            if (success) {
                broadcastDeleted(fileName, sourcePath);
            } else {
                broadcastErrorFor(fileName, getString(R.string.unable_to_delete_file, sourcePath));
            }
        }
    };

    /**
     * Built at construction with the delete listener but no status listener; onCreate attaches
     * statusNotifier, and switchFile or a load result may replace the map with a registered one.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Set as the status listener of the active map. Each change stamps lastChangeTime, which makes
     * a save due, and then broadcasts STATUS_CHANGE with the state's enum name and the key.
     */
    private CacheBinding.StatusListener statusNotifier = new CacheBinding.StatusListener() {
        @Override
        public final void onStatusChanged(String fileName, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev531164.app638277.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev531164.app638277.extra.STATUS", state.name());
            intent.putExtra("com.mivorio.dev531164.app638277.extra.FILE", fileName);
            broadcastManager.sendBroadcast(intent);
            // Read into a local once, so the null check and the call use the same listener even if
            // the field changes in between.
            StatusListener listener = externalListener;
            if (listener != null) {
                listener.onStatusChanged(fileName, state);
            }
        }
    };

    public AudioCacheService() {
        super();
    }

    /**
     * Maps a cache file name to its map, or removes the entry when loaderMap is null; null and
     * empty keys are ignored, and the registry is created on first use.
     */
    public static void registerMap(String mapKey, AudioCacheMap loaderMap) {
        if (mapKey != null && mapKey.length() > 0) {
            if (mapRegistry == null) {
                mapRegistry = new ConcurrentHashMap<>();
            }
            if (mapRegistry != null) {
                if (loaderMap != null) {
                    mapRegistry.put(mapKey, loaderMap);
                } else {
                    mapRegistry.remove(mapKey);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, before any map has been registered, or when the key
     * has no entry.
     */
    public static AudioCacheMap getMap(String mapKey) {
        AudioCacheMap map = null;
        if (mapKey != null && mapKey.length() > 0 && mapRegistry != null) {
            map = mapRegistry.get(mapKey);
        }
        return map;
    }

    /**
     * Both times start at zero, so a new service has nothing to save until a status change or a
     * load stamps lastChangeTime.
     */
    private boolean hasPendingChange() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Runs when the download count reaches zero and in onDestroy; startSaver still ignores an
     * empty current file and a file whose save is already running.
     */
    private void saveCurrentIfChanged() {
        if (hasPendingChange()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Gives back the slot taken by a download call that started no downloader. Example: with two
     * calls in flight (count 2), one that finds the file already cached drops the count to 1, and
     * the notification stays until the other finishes.
     */
    private void releaseDownloadSlot() {
        pendingCount--;
        if (pendingCount <= 0) {
            pendingCount = 0;
            saveCurrentIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Stores a per-file flag in the service's private preferences so that requestLoad skips that
     * file from then on; apply writes in the background, and null or empty names are ignored.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putBoolean("notfound_" + fileName, true);
                    ed.apply();
                }
            }
        }
    }

    /**
     * Registers srcMap under the name sent to AudioCacheSaver and starts it as a foreground
     * service. A repeat request for the file already being saved is dropped. Only one savingFile
     * is tracked, so starting a save of another file makes the saver receiver ignore results for
     * the earlier one.
     */
    private void startSaver(String fileName, AudioCacheMap srcMap) {
        if (fileName != null && fileName.length() > 0
                && srcMap != null && !fileName.equals(savingFile)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            registerMap(fileName, srcMap);
            saveIntent.putExtra("com.mivorio.dev531164.app638277.extra.FILENAME", fileName);
            // Taken before the saver starts, so any change stamped after this moment stays newer
            // than the lastSaveTime that a SAVED result will set.
            saveStartTime = System.currentTimeMillis();
            savingFile = fileName;
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Adopts fileName's registered map as current. When none is registered, it registers a fresh
     * empty map and starts loading the file into it. With isNew, the outgoing map is merged into
     * the registered one first, and the listeners are reattached on both paths.
     */
    private void setCurrentFile(String fileName, boolean isNew) {
        AudioCacheMap fileMap = getMap(fileName);
        if (fileMap == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusNotifier;
            registerMap(fileName, cacheMap);
            loadFile(fileName); //Not registered yet: register a fresh map and load the file.
        } else {
            fileMap.deleteListener = deleteListener;
            fileMap.statusListener = statusNotifier;
            // The identity check stops a map from being merged into itself when it is already
            // current.
            if (isNew && cacheMap != null && fileMap != cacheMap) {
                fileMap.mergeFrom(cacheMap);
            }
            cacheMap = fileMap;
        }
        currentFile = fileName;
    }

    //Broadcast that a cache file was loaded.
    final void broadcastLoaded(String fromFile) {
        // Sent after a plain load of the current file and after a merge load that adopted the
        // loaded map.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev531164.app638277.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev531164.app638277.extra.FILENAME", fromFile);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Built once and reused, so download and progress updates change only the text and progress
     * bar of one ongoing notification on the audio_cache channel; setOnlyAlertOnce keeps the
     * repeated updates silent.
     */
    private NotificationCompat.Builder getDownloadNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the current in-memory map under whatever name is given; switchFile uses it to write
     * the outgoing map under the old name before switching.
     */
    private void saveFile(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * Used for both cancelled saves and cancelled loads, carrying the file name in either case.
     */
    final void broadcastCancelled(String fromFile) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev531164.app638277.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev531164.app638277.extra.FILENAME", fromFile);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Adding a URI that is already present leaves the set unchanged, and its presence is what
     * makes download return early for that URI.
     */
    private void markQueued(String fromUri) {
        //Don't download multiple copies of the same file.
        if (queuedDownloads == null) {
            queuedDownloads = new ArraySet<String>();
        }
        queuedDownloads.add(fromUri);
    }

    /**
     * A general failure with no file: FILE is sent as an empty string and no ERROR_MESSAGE is
     * attached, unlike broadcastErrorFor.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        //This one is a general failure error.
        intent.setAction("com.mivorio.dev531164.app638277.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev531164.app638277.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts AudioCacheLoader unless the same file is already loading; the loader's LOADED result
     * is applied only if the file is still currentFile by then.
     */
    final void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev531164.app638277.extra.FILENAME", fileName);
            // Set before the service starts, so a second request for the same file is ignored
            // until a result clears the name.
            loadingFile = fileName;
            startService(intent);
            //Clear the pending file if it's this one.
            if (fileName.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    //Broadcast that file is deleted.
    final void broadcastDeleted(String fromUri, String destinationPath) {
        // Sent both by the map's delete listener and by deleteCachedFile after its own delete task
        // succeeds.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev531164.app638277.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev531164.app638277.extra.TO_PATH", destinationPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns a new ServiceBinder built around this service for each bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    //A URI was downloaded and can now be played from a local file.
    final void broadcastDownloaded(String fromUri, String destinationPath) {
        // Sent by the downloader receiver for downloads the current map knows about, and by the
        // updater receiver after AudioCacheUpdater reports SAVED.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev531164.app638277.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev531164.app638277.extra.TO_PATH", destinationPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets up the broadcast manager, the notification channel and the four result receivers, which
     * must be in place before any worker service reports back; registering the saver and loader
     * receivers also starts them with no tracked file.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        //Create the notification manager and notification channel for audio manager notifications.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; on older versions the builder's channel id
        // has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance, no badge, lights or vibration, and hidden on the lock screen, so the
            // ongoing download notification stays quiet.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }
        //If we don't have a map yet or have the static map, create a fresh one.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        // Attached here rather than when the field is initialized, because statusNotifier
        // broadcasts through broadcastManager, which is assigned only at the top of onCreate.
        cacheMap.statusListener = statusNotifier;

        // One receiver handles all five downloader results and tells them apart by action.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app638277.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev531164.app638277.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev531164.app638277.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev531164.app638277.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev531164.app638277.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saveFilter = new IntentFilter("com.mivorio.dev531164.app638277.AudioCacheSaver.broadcast.SAVED");
            saveFilter.addAction("com.mivorio.dev531164.app638277.AudioCacheSaver.broadcast.CANCELLED");
            saveFilter.addAction("com.mivorio.dev531164.app638277.AudioCacheSaver.broadcast.ERROR");
            saveFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saveFilter);
                // An empty name never matches a real result, since startSaver rejects empty names.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loadFilter = new IntentFilter("com.mivorio.dev531164.app638277.AudioCacheLoader.broadcast.LOADED");
            loadFilter.addAction("com.mivorio.dev531164.app638277.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadFilter.addAction("com.mivorio.dev531164.app638277.AudioCacheLoader.broadcast.CANCELLED");
            loadFilter.addAction("com.mivorio.dev531164.app638277.AudioCacheLoader.broadcast.ERROR");
            loadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loadFilter);
                loadingFile = "";
            }
        }
        // Updater results carry KEY and PATH rather than FROM_URI and TO_PATH, matching the extras
        // the downloader receiver sets when it forwards a download to AudioCacheUpdater.
        if (updaterReceiver == null) {
            IntentFilter updateFilter = new IntentFilter("com.mivorio.dev531164.app638277.AudioCacheUpdater.broadcast.SAVED");
            updateFilter.addAction("com.mivorio.dev531164.app638277.AudioCacheUpdater.broadcast.CANCELLED");
            updateFilter.addAction("com.mivorio.dev531164.app638277.AudioCacheUpdater.broadcast.ERROR");
            updateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updateFilter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered first so that no worker result changes the map during teardown;
     * pending changes are then saved and the listeners detached before the map is dropped.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before cacheMap is nulled, since startSaver registers and saves the current
        // map.
        saveCurrentIfChanged();
        // Detaching the listeners stops a map that remains in the static registry from calling
        // back into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Loads mapKey's file in merge-and-delete mode: the loader receiver merges the current entries
     * into the loaded map, makes that map current and deletes the file. Files flagged by
     * markNotFound and the current file are skipped, and mapKey must not be null.
     */
    public final void requestLoad(String mapKey) {
        if (mapKey.length() > 0) {
            boolean notFound = false;
            if (mapKey.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + mapKey, false);
                }
            }
            //Unless it was marked not found before or is already current, load it to merge it.
            if (!notFound && !mapKey.equals(currentFile)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.mivorio.dev531164.app638277.extra.FILENAME", mapKey);
                loadIntent.putExtra("com.mivorio.dev531164.app638277.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        //Returning true requests onRebind for later binds.
        return true;
    }

    /**
     * START and SET_ITEM do nothing here. START_NOT_STICKY means the system does not restart the
     * service with a null intent, and the getAction call below relies on a non-null intent that
     * has an action.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String intentAction = intent.getAction();
        if (intentAction.equals("com.mivorio.dev531164.app638277.AudioCache.action.START")) {
        } else if (intentAction.equals("com.mivorio.dev531164.app638277.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.FILENAME");
            // A missing or empty name falls back to the current file; if both are empty,
            // startSaver ignores the request.
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
                fileName = currentFile;
            }
            //If saving needs to be forced, call without ONLY_IF_CHANGED.
            //Any status change also sets lastChangeTime.
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev531164.app638277.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save is forced; with it, the save runs only when
            // hasPendingChange holds.
            if (!onlyIfChanged || hasPendingChange()) {
                saveFile(fileName);
            }
        } else if (intentAction.equals("com.mivorio.dev531164.app638277.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.FILENAME");
            // Same fallback as SAVE_CACHE; loadFile ignores an empty name and a file that is
            // already loading.
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
                fileName = currentFile;
            }
            loadFile(fileName);
        } else if (intentAction.equals("com.mivorio.dev531164.app638277.AudioCache.action.SET_ITEM")) {
        } else if (intentAction.equals("com.mivorio.dev531164.app638277.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE and AUTOPLAY default to false, and the autoplay PendingIntent may be
            // absent.
            download(intent.getStringExtra("com.mivorio.dev531164.app638277.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev531164.app638277.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", false),
                    (PendingIntent) intent.getParcelableExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY_INTENT")
            );
        } else if (intentAction.equals("com.mivorio.dev531164.app638277.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.mivorio.dev531164.app638277.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    /**
     * Unlike broadcastError, this names the file or URI and carries a readable message.
     */
    final void broadcastErrorFor(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev531164.app638277.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev531164.app638277.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev531164.app638277.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * With no current file yet, the in-memory map is merged into fromFile's registered map, if
     * there is one. Otherwise the current map is registered and saved under the old name, and then
     * fromFile is adopted or loaded without merging. Calling with the same name returns at once,
     * an empty name is ignored, and fromFile must not be null.
     */
    public final void switchFile(String fromFile) {
        //If the current file is already loaded, do nothing, don't clear, reload, etc.
        if (fromFile.length() > 0) {
            if (cacheMap != null) {
                if (fromFile.equals(currentFile)) {
                    return;
                }
                if (currentFile != null && currentFile.length() > 0) {
                    registerMap(currentFile, cacheMap);
                    saveFile(currentFile);
                } else {
                    setCurrentFile(fromFile, true);
                    return;
                }
            }
            // Reached after the old file has been saved, or when cacheMap is null; no merge
            // happens on this path.
            setCurrentFile(fromFile, false);
        }
    }

    /**
     * False for a null URI and whenever the set is null, which is how it is kept once emptied.
     */
    final boolean isQueued(String fromUri) {
        return queuedDownloads != null && fromUri != null && queuedDownloads.contains(fromUri);
    }

    /**
     * Entry point for bound clients: no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean downloadFile(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Sends CANCEL only for items the map lists as QUEUED or DOWNLOADING; the count and the queue
     * entry are released later, when the downloader receiver handles a CANCELLED result.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = cacheMap.getStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED ||
                    status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev531164.app638277.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev531164.app638277.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev531164.app638277.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    public final void setItemFlag(String fromUri, boolean flagValue) {
        if (cacheMap != null) {
            cacheMap.setCached(fromUri, flagValue);
        }
    }

    /**
     * Status changes made here pass through statusNotifier, so they stamp lastChangeTime and are
     * broadcast.
     */
    public final void setItemStatus(String fromUri, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    public final void updateProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    /**
     * Returns true whenever storage is available and the URI is cached in the current map, even if
     * there is no file left to delete; the real delete runs in a FileDeleteTask and reports
     * through broadcasts. If the file is already gone, the entry is reset to not cached and READY
     * at once, with no DELETED broadcast.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 && CachePolicy.isAvailable()
                && cacheMap.isCached(fromUri)) {
            final String path = cacheMap.getFilePath(fromUri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // On success the entry is marked not cached and READY before DELETED is
                    // broadcast, so a listener that queries the service then sees the new state.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleted(boolean success) {
                            if (success) {
                                cacheMap.setCached(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                    return true;
                }
                cacheMap.setCached(fromUri, false);
                cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
            }
            return true;
        }
        return false;
    }

    /**
     * Falls back to CacheItem.empty() only when there is no map, for example after onDestroy;
     * otherwise the map decides what an unknown URI returns.
     */
    public final CacheItem getCacheItem(String fromUri) {
        CacheItem item;
        if (cacheMap != null) {
            item = cacheMap.getItem(fromUri);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    /**
     * Asks only whether the map has an entry for the URI, not whether the file is flagged as
     * cached; isCached below checks that flag.
     */
    public final boolean isDownloaded(String fromUri) {
        return cacheMap != null && cacheMap.hasItem(fromUri);
    }

    public final boolean isCached(String fromUri) {
        return cacheMap != null && cacheMap.isCached(fromUri);
    }

    /**
     * Returns an empty string when there is no map.
     */
    public final String getFilePath(String fromUri) {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getFilePath(fromUri);
        }
        return result;
    }

    /**
     * Returns true when the URI is already queued, is already cached with an existing file
     * (ALREADY_IN_CACHE), or has been handed to FileDownloader. Returns false when the input is
     * empty, there is no map, or CachePolicy.isAvailable is false.
     */
    public final boolean download(String input, boolean overwrite, boolean autoplay, final PendingIntent autoplayIntent) {
        if (isQueued(input)) {
            return true;
        }

        //Each download keeps the service in the foreground until the pending count drops to zero.
        Notification notification = getDownloadNotificationBuilder()
                .setContentText("")
                .build();
        // The count goes up before any of the checks below, so every call that gets past the
        // queued check adds one. Calls that start no downloader give it back at once; otherwise
        // the downloaded, cancelled and error handlers take it back down, and stopForeground runs
        // only when it reaches zero.
        pendingCount++;
        startForeground(R.id.audio_download_notification, notification);
        if (cacheMap != null && input != null && input.length() > 0) {
            //Unless overwriting, report a file that is already in the cache and stop.
            if (!overwrite && cacheMap.isCached(input)) {
                String path = cacheMap.getFilePath(input);
                // If the cached flag is set but the file no longer exists, execution falls through
                // and the URI is downloaded again.
                File cachedFile = new File(path);
                if (cachedFile.exists()) {
                    cacheMap.setStatus(input, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev531164.app638277.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", input);
                    intent.putExtra("com.mivorio.dev531164.app638277.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(intent);
                    releaseDownloadSlot();
                    return true;
                }
            }
            //Queue it and generate the file name.
            if (CachePolicy.isAvailable()) {
                // Marked QUEUED before the downloader starts, so listeners see that state before
                // any DOWNLOADING result arrives.
                cacheMap.setStatus(input, CacheItem.CacheState.QUEUED);
                File dir = new File(cacheMap.getCacheDirectory());
                // The mkdirs result is ignored; an existing directory is fine.
                dir.mkdirs();
                String fileName = cacheMap.generateFileName(input);
                // The generated name is stored first, so getFilePath below returns the destination
                // the downloader writes to and that its broadcasts report.
                cacheMap.setFileName(input, fileName);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", input);
                intent.putExtra("com.mivorio.dev531164.app638277.extra.TO_PATH", cacheMap.getFilePath(input));
                intent.putExtra("com.mivorio.dev531164.app638277.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", autoplay);
                // The downloader receiver reads this name back from the result broadcasts to
                // decide whether a result belongs to the current map.
                intent.putExtra("com.mivorio.dev531164.app638277.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.mivorio.dev531164.app638277.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader receives OVERWRITE false in every case; the caller's overwrite
                // flag acts only on the cache check above.
                intent.putExtra("com.mivorio.dev531164.app638277.extra.OVERWRITE", false);
                //Reject HTML responses.
                ArrayList<String> blackList = new ArrayList<>();
                blackList.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev531164.app638277.extra.UNACCEPTABLE_MIME_TYPES", blackList);
                startService(intent);
                // Queued once the downloader has been started, so a repeat call for the same URI
                // returns true at the top without taking another slot.
                markQueued(input);
                return true;
            }
        }
        // No downloader was started, so the slot taken above is given back.
        releaseDownloadSlot();
        return false;
    }

    /**
     * Applies downloader results to the current map. A result counts when its AUDIO_CACHE_FILENAME
     * equals currentFile or when the map already has the URI. The pending count and the queue
     * entry are released only for current-file results or for URIs that are still queued.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String broadcastAction = broadcastIntent.getAction();
            String sourceName = broadcastIntent.getStringExtra("com.mivorio.dev531164.app638277.extra.AUDIO_CACHE_FILENAME");
            // A null name never matches, so a result without that extra counts only through the
            // map lookup.
            boolean isCurrentFile = sourceName != null && sourceName.equals(currentFile);

            if ("com.mivorio.dev531164.app638277.FileDownloader.broadcast.DOWNLOADING".equals(broadcastAction)) {
                String fromUri = broadcastIntent.getStringExtra("com.mivorio.dev531164.app638277.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.hasItem(fromUri))) {
                    String destinationPath = broadcastIntent.getStringExtra("com.mivorio.dev531164.app638277.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    //Treat it as queued, in case it was not queued here.
                    markQueued(fromUri);

                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev531164.app638277.AudioCache.broadcast.DOWNLOADING");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.dev531164.app638277.extra.TO_PATH", destinationPath);
                    broadcastManager.sendBroadcast(intent);
                }
            }
            if ("com.mivorio.dev531164.app638277.FileDownloader.broadcast.DOWNLOADED".equals(broadcastAction)) {
                String fromUri = broadcastIntent.getStringExtra("com.mivorio.dev531164.app638277.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(fromUri)) {
                        String destinationPath = broadcastIntent.getStringExtra("com.mivorio.dev531164.app638277.extra.TO_PATH");
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // Autoplay fires only when the result carries AUTOPLAY, and a cancelled
                        // PendingIntent is ignored.
                        if (broadcastIntent.getBooleanExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = broadcastIntent.getParcelableExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException canceledException) {
                                }
                            }
                        }
                        //Even when this is not the current file, if it's in the queue, the queue needs
                        // to be cleared and the pending count needs to decrement.
                        boolean decrementCount = isCurrentFile || isQueued(fromUri);
                        // An emptied set is set to null, matching the lazy creation in markQueued.
                        if (queuedDownloads != null) {
                            queuedDownloads.remove(fromUri);
                            if (queuedDownloads.isEmpty()) {
                                queuedDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, destinationPath);
                        if (decrementCount) {
                            pendingCount--;
                            if (pendingCount <= 0) {
                                pendingCount = 0;
                                //Save any pending changes, unless we're already saving.
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    //For a file other than the current one, let the updater record the download.
                    if (!isCurrentFile) {
                        String destinationPath = broadcastIntent.getStringExtra("com.mivorio.dev531164.app638277.extra.TO_PATH");
                        // Forwarded only when the source cache file, URI and destination are all
                        // present. All original extras are copied, so AUTOPLAY and its intent
                        // reach the updater, and then the file name, KEY and PATH are set
                        // explicitly.
                        if (sourceName != null && sourceName.length() > 0
                                && fromUri != null && fromUri.length() > 0
                                && destinationPath != null && destinationPath.length() > 0) {
                            Intent intent = new Intent("com.mivorio.dev531164.app638277.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (broadcastIntent != null) {
                                intent.putExtras(broadcastIntent.getExtras());
                            }
                            intent.putExtra("com.mivorio.dev531164.app638277.extra.AUDIO_CACHE_FILENAME", sourceName);
                            intent.putExtra("com.mivorio.dev531164.app638277.extra.KEY", fromUri);
                            intent.putExtra("com.mivorio.dev531164.app638277.extra.PATH", destinationPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, intent);
                        }
                    }
                }
            } else if ("com.mivorio.dev531164.app638277.FileDownloader.broadcast.PROGRESS".equals(broadcastAction)) {
                String fromUri = broadcastIntent.getStringExtra("com.mivorio.dev531164.app638277.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.hasItem(fromUri))) {
                    // Byte counts are cast to int for setProgress; a zero total with a determinate
                    // bar hides the progress bar.
                    long progressCount = broadcastIntent.getLongExtra("com.mivorio.dev531164.app638277.extra.PROGRESS_BYTES", 0);
                    long totalProgressCount = broadcastIntent.getLongExtra("com.mivorio.dev531164.app638277.extra.TOTAL_BYTES", 0);
                    String destinationPath = broadcastIntent.getStringExtra("com.mivorio.dev531164.app638277.extra.TO_PATH");
                    if (destinationPath == null) {
                        destinationPath = "";
                    } else {
                        // Only the part after the last slash, or after the last backslash if there
                        // is no slash, is shown; for example, /data/cache/a1.mp3 becomes a1.mp3.
                        int lastSlash = destinationPath.lastIndexOf('/');
                        if (lastSlash < 0) {
                            lastSlash = destinationPath.lastIndexOf('\\');
                        }
                        if (lastSlash >= 0) {
                            destinationPath = destinationPath.substring(lastSlash + 1);
                        }
                    }
                    Notification notification = getDownloadNotificationBuilder()
                            .setContentText(destinationPath)
                            .setProgress((int) totalProgressCount, (int) progressCount, false)
                            .build();
                    // Uses the same id as startForeground, so the foreground notification is
                    // updated in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.mivorio.dev531164.app638277.FileDownloader.broadcast.CANCELLED".equals(broadcastAction)) {
                String fromUri = broadcastIntent.getStringExtra("com.mivorio.dev531164.app638277.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.hasItem(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    // Same release rule as DOWNLOADED; the status is set to CANCELLED for every
                    // matching result, even one that holds no slot.
                    if (isCurrentFile || isQueued(fromUri)) {
                        pendingCount--;
                        if (queuedDownloads != null) {
                            queuedDownloads.remove(fromUri);
                            if (queuedDownloads.isEmpty()) {
                                queuedDownloads = null;
                            }
                        }
                        if (pendingCount <= 0) {
                            pendingCount = 0;
                            //Save any pending changes, unless we're already saving.
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev531164.app638277.FileDownloader.broadcast.ERROR".equals(broadcastAction)) {
                String fromUri = broadcastIntent.getStringExtra("com.mivorio.dev531164.app638277.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.hasItem(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    // With no message, the general error goes out with an empty FILE; with one,
                    // the message itself is put in FILE and no ERROR_MESSAGE extra is set.
                    String errorMessage = broadcastIntent.getStringExtra("com.mivorio.dev531164.app638277.extra.ERROR_MESSAGE");
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        broadcastError();
                    } else {
                        Intent intent = new Intent();
                        intent.setAction("com.mivorio.dev531164.app638277.AudioCache.broadcast.ERROR");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.mivorio.dev531164.app638277.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(intent);
                    }
                    if (isCurrentFile || isQueued(fromUri)) {
                        pendingCount--;
                        if (queuedDownloads != null) {
                            queuedDownloads.remove(fromUri);
                            if (queuedDownloads.isEmpty()) {
                                queuedDownloads = null;
                            }
                        }
                        if (pendingCount <= 0) {
                            pendingCount = 0;
                            //Save any pending changes, unless we're already saving.
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on results whose name equals savingFile, so results for a save that was replaced
     * are ignored. Each handled result clears savingFile so that the same file can be saved again,
     * and then loads any file that was waiting for the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String broadcastAction = broadcastIntent.getAction();
            if ("com.mivorio.dev531164.app638277.AudioCacheSaver.broadcast.SAVED".equals(broadcastAction)) {
                String saverFile = broadcastIntent.getStringExtra("com.mivorio.dev531164.app638277.extra.FILENAME");
                //Ignore results for any file other than the one being saved.
                if (saverFile != null && saverFile.equals(savingFile)) {
                    // Recording the time the save started clears changes made before it; later
                    // changes stay pending.
                    lastSaveTime = saveStartTime;
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev531164.app638277.AudioCache.broadcast.SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev531164.app638277.extra.FILENAME", saverFile);
                    broadcastManager.sendBroadcast(intent);
                    savingFile = "";
                    //Load the file that waited for the save to finish.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev531164.app638277.AudioCacheSaver.broadcast.CANCELLED".equals(broadcastAction)) {
                String saverFile = broadcastIntent.getStringExtra("com.mivorio.dev531164.app638277.extra.FILENAME");
                if (saverFile != null && saverFile.equals(savingFile)) {
                    broadcastCancelled(saverFile);
                    savingFile = "";
                    //Load the file that waited for the save to finish.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev531164.app638277.AudioCacheSaver.broadcast.ERROR".equals(broadcastAction)) {
                String saverFile = broadcastIntent.getStringExtra("com.mivorio.dev531164.app638277.extra.FILENAME");
                if (saverFile != null && saverFile.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    //Load the file that waited for the save to finish.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load: merge loads started by requestLoad, marked MERGE_AND_DELETE, and
     * plain loads started by loadFile. A missing file in a merge load only sets the not-found
     * flag, and merge-load errors and cancels are dropped; a failed plain load is broadcast and
     * clears loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String broadcastAction = broadcastIntent.getAction();
            if ("com.mivorio.dev531164.app638277.AudioCacheLoader.broadcast.LOADED".equals(broadcastAction)) {
                String fileName = broadcastIntent.getStringExtra("com.mivorio.dev531164.app638277.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (broadcastIntent.getBooleanExtra("com.mivorio.dev531164.app638277.extra.MERGE_AND_DELETE", false)) {
                        boolean switched = false;
                        //If it's already current, there is nothing to merge.
                        if (fileName.length() > 0 && !fileName.equals(currentFile)) {
                            // If no map is registered under the loaded file's name, nothing
                            // changes and LOADED is not broadcast.
                            AudioCacheMap oldMap = getMap(fileName);
                            if (oldMap != null) {
                                oldMap.deleteListener = deleteListener;
                                oldMap.statusListener = statusNotifier;
                                //Merge the current map into the loaded one.
                                if (oldMap != cacheMap) {
                                    if (cacheMap != null) {
                                        oldMap.mergeFrom(cacheMap);
                                    }
                                }
                                // From here on, the loaded map is the one statusNotifier reports
                                // for and the one saved as the current file.
                                cacheMap = oldMap;
                                //Re-register the current file with the merged map.
                                registerMap(currentFile, cacheMap);
                                //The loaded file is merged now, so delete it if it exists.
                                File victimFile = getFileStreamPath(fileName);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, and the result of the delete is not checked.
                                String victim = victimFile.getAbsolutePath();
                                if (victimFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleted(boolean success) {
                                        }
                                    }).execute(victim);
                                }
                                //Mark it as not found, so it isn't loaded for merging again.
                                markNotFound(AudioCacheService.this, fileName);
                                //The registry no longer needs the loaded file's entry.
                                if (fileName.length() > 0 && mapRegistry != null) {
                                    mapRegistry.remove(fileName);
                                }
                                switched = true;
                            }
                        }
                        if (switched) {
                            // A merge changes the current map, so stamping the change time makes a
                            // save due.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A plain load is applied only if its file is still current; a result for
                        // a file that was switched away from leaves the current map and
                        // loadingFile unchanged.
                        if (fileName.equals(currentFile)) {
                            // If the registry now holds a different map for this file, the map
                            // held until now is merged into it, so entries added while the load
                            // ran are kept.
                            setCurrentFile(fileName, true);
                            //Don't load it again when a save finishes.
                            if (fileName.equals(pendingFile)) {
                                pendingFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev531164.app638277.AudioCacheLoader.broadcast.CANCELLED".equals(broadcastAction)) {
                String fromFile = broadcastIntent.getStringExtra("com.mivorio.dev531164.app638277.extra.FILENAME");
                // Only a cancel for the tracked load is reported; any other cancel is dropped.
                if (fromFile != null && fromFile.equals((loadingFile))) {
                    broadcastCancelled(fromFile);
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev531164.app638277.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(broadcastAction)) {
                String fromFile = broadcastIntent.getStringExtra("com.mivorio.dev531164.app638277.extra.FILENAME");
                // A missing merge source is flagged so that requestLoad does not ask for it again,
                // while a missing tracked plain load is reported as a general error.
                if (broadcastIntent.getBooleanExtra("com.mivorio.dev531164.app638277.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fromFile);
                } else if (fromFile != null && fromFile.equals((loadingFile))) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev531164.app638277.AudioCacheLoader.broadcast.ERROR".equals(broadcastAction)) {
                String fromFile = broadcastIntent.getStringExtra("com.mivorio.dev531164.app638277.extra.FILENAME");
                // Errors from merge loads are dropped without a broadcast.
                if (!broadcastIntent.getBooleanExtra("com.mivorio.dev531164.app638277.extra.MERGE_AND_DELETE", false)
                        && fromFile != null && fromFile.equals((loadingFile))) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads forwarded for cache files other than the
     * current one. A result releases a download slot only if its URI is still queued here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.mivorio.dev531164.app638277.AudioCacheUpdater.broadcast.SAVED".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String destinationPath = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.PATH");
                    // The AUTOPLAY flag and its intent, when present, come from the extras the
                    // downloader receiver copied into the updater request.
                    if (intent.getBooleanExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev531164.app638277.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException canceledException) {
                            }
                        }
                    }
                    //If it's in the queue, it needs to decrement no matter what file name.
                    boolean decrementCount = isQueued(fromUri);
                    if (decrementCount) {
                        if (queuedDownloads != null) {
                            queuedDownloads.remove(fromUri);
                            if (queuedDownloads.isEmpty()) {
                                queuedDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, destinationPath);
                        pendingCount--;
                        if (pendingCount <= 0) {
                            pendingCount = 0;
                            //Save any pending changes, unless we're already saving.
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        //Don't decrement counts if this was not queued.
                        broadcastDownloaded(fromUri, destinationPath);
                    }
                }
            } else if ("com.mivorio.dev531164.app638277.AudioCacheUpdater.broadcast.CANCELLED".equals(intentAction)) {
                // CANCELLED and ERROR only release the slot and the queue entry; neither changes
                // the map nor broadcasts anything.
                String fromUri = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    //If it's in the queue now, it needs to decrement no matter what file name.
                    if (isQueued(fromUri)) {
                        if (queuedDownloads != null) {
                            queuedDownloads.remove(fromUri);
                            if (queuedDownloads.isEmpty()) {
                                queuedDownloads = null;
                            }
                        }
                        pendingCount--;
                        if (pendingCount <= 0) {
                            pendingCount = 0;
                            //Save any pending changes, unless we're already saving.
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev531164.app638277.AudioCacheUpdater.broadcast.ERROR".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    //If it's in the queue now, it needs to decrement no matter what file name.
                    if (isQueued(fromUri)) {
                        if (queuedDownloads != null) {
                            queuedDownloads.remove(fromUri);
                            if (queuedDownloads.isEmpty()) {
                                queuedDownloads = null;
                            }
                        }
                        pendingCount--;
                        if (pendingCount <= 0) {
                            pendingCount = 0;
                            //Save any pending changes, unless we're already saving.
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
