package com.mivorio.dev531164.app638277;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The offline-copy entries of one cache file, keyed by the track's URI. Every change of an entry's
 * state or cached flag is told to statusListener. The methods are synchronized, since the
 * sections' cache sync calls them from a worker thread.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onFileDeleted(String fileName, String sourcePath, boolean success);
    }

    /**
     * A shared instance without a delete listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public CacheBinding.StatusListener statusListener;
    public DeleteListener deleteListener;
    /**
     * Keyed by track URI and guarded by this object's lock.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Every setter goes through here, so even setProgress makes hasItem true. Callers hold the
     * lock.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * The field is read once, so a listener cleared from another thread is not called after the
     * null check. Listeners run under this map's lock.
     */
    private void notifyStatus(String uri, CacheItem.CacheState state) {
        CacheBinding.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    public synchronized CacheItem.CacheState getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setStatus(String uri, CacheItem.CacheState state) {
        CacheItem item = obtain(uri);
        // Setting the same state again notifies no one.
        if (item.state != state) {
            item.state = state;
            notifyStatus(uri, state);
        }
    }

    public synchronized void setCached(String uri, boolean cached) {
        CacheItem item = obtain(uri);
        if (item.cached != cached) {
            item.cached = cached;
            // A change of the cached flag alone is reported with the entry's unchanged state.
            notifyStatus(uri, item.state);
        }
    }

    public synchronized void setProgress(String uri, int progress) {
        // Progress changes are never reported to statusListener.
        obtain(uri).progress = progress;
    }

    public synchronized void setFileName(String uri, String name) {
        obtain(uri).fileName = name;
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.cached;
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    /**
     * The entry itself, or null when the map has none for the URI.
     */
    public synchronized CacheItem getItem(String uri) {
        return items.get(uri);
    }

    /**
     * The copies live in this app's folder on the shared storage.
     */
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev531164.app638277/files/audio_cache").getAbsolutePath();
    }

    /**
     * The path of the copy of the entry keyed by the URI, or of the file of that name in the cache
     * directory (the sections pass an entry's fileName). "" when there is no file name.
     */
    public synchronized String getFilePath(String uriOrName) {
        CacheItem item = items.get(uriOrName);
        String name = item != null ? item.fileName : uriOrName;
        // The argument is an entry key when one matches, else a file name. A name holding '/'
        // yields "", so a returned path always sits directly in the cache directory.
        if (name == null || name.length() == 0 || name.indexOf('/') >= 0) {
            return "";
        }
        return new File(getCacheDirectory(), name).getAbsolutePath();
    }

    /**
     * A name made from the URI's hash and extension, that no other entry uses.
     */
    public synchronized String generateFileName(String uri) {
        // Gives "" when the URL has no extension; then the name has no suffix.
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        String suffix = extension.length() > 0 ? "." + extension : "";
        String base = Integer.toHexString(uri.hashCode());
        String name = base + suffix;
        for (int n = 1; isNameTaken(name, uri); n++) {
            name = base + "_" + n + suffix;
        }
        return name;
    }

    private boolean isNameTaken(String name, String uri) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // The URI's own entry does not count, so asking again for the same URI can give back
            // its current name.
            if (!entry.getKey().equals(uri) && name.equals(entry.getValue().fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes in the other map's entries. For a URI that both have, the other map's entry wins
     * unless only this one has a copy; a copy that loses is deleted, and deleteListener is told.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> incoming;
        // The other map's entries are copied under its lock, and that lock is released before this
        // one is taken. The two locks are never held together, so two maps merging into each other
        // from two threads cannot deadlock.
        synchronized (other) {
            incoming = new HashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : incoming.entrySet()) {
                final String uri = entry.getKey();
                CacheItem mine = items.get(uri);
                CacheItem theirs = new CacheItem(entry.getValue());
                // A local copy is never replaced by an entry that has none.
                if (mine != null && mine.cached && !theirs.cached) {
                    continue;
                }
                // When both have copies under different names, this map's file is deleted in the
                // background. When the names match, the file is kept, since the incoming entry
                // points to it.
                if (mine != null && mine.cached && !mine.fileName.equals(theirs.fileName)) {
                    // The path is resolved now, so the callback reports the file that was deleted
                    // even if the entry changes meanwhile.
                    final String path = getFilePath(mine.fileName);
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                            DeleteListener listener = deleteListener;
                            if (listener != null) {
                                // The listener gets the entry's URI first and the deleted path
                                // second.
                                listener.onFileDeleted(uri, path, success);
                            }
                        }
                    }).execute(path);
                }
                items.put(uri, theirs);
                // Listeners hear only of new entries or a changed state or cached flag.
                if (mine == null || mine.state != theirs.state || mine.cached != theirs.cached) {
                    notifyStatus(uri, theirs.state);
                }
            }
        }
    }

    /**
     * Writes the entries as JSON, through a temporary file, so a failed write leaves the old file
     * whole.
     */
    synchronized void save(File file) throws IOException {
        JSONObject root = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // JSONObject.put with a null fileName leaves the key out; load then reads it as
                // "".
                root.put(entry.getKey(), new JSONObject()
                        .put("state", item.state.name())
                        .put("cached", item.cached)
                        .put("fileName", item.fileName)
                        .put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // The temporary file sits next to the target, so the rename stays within one directory.
        File temp = new File(file.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(temp);
        try {
            out.write(root.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
        // If the rename fails, the temporary file is removed and the old file stays as it was.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    /**
     * Reads a map that save wrote. A download that was running when the map was saved is queued
     * again.
     */
    static AudioCacheMap load(File file) throws IOException {
        // The length is cast to int, so the file must be under 2 GiB to be read whole.
        byte[] data = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        // The loaded map has no delete or status listener; the caller attaches them.
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject root = new JSONObject(new String(data, "UTF-8"));
            for (Iterator<String> keys = root.keys(); keys.hasNext(); ) {
                String uri = keys.next();
                JSONObject entry = root.getJSONObject(uri);
                CacheItem item = new CacheItem();
                item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
                // No download runs right after a load, so a saved DOWNLOADING comes back as
                // QUEUED.
                if (item.state == CacheItem.CacheState.DOWNLOADING) {
                    item.state = CacheItem.CacheState.QUEUED;
                }
                item.cached = entry.getBoolean("cached");
                // A missing fileName or progress reads as "" or 0. A missing state or cached flag
                // throws and fails the whole load.
                item.fileName = entry.optString("fileName");
                item.progress = entry.optInt("progress");
                map.items.put(uri, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            // Bad JSON and an unknown state name both become IOException, so callers handle one
            // failure type.
            throw new IOException(e);
        }
        return map;
    }
}
