/*
 * Runs queued download requests one at a time on a background worker, saving each source URL to a
 * local file and reporting DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR as in-process
 * local broadcasts that also carry the caller's original extras. onStartCommand sees every intent
 * first on the main thread and acts on cancel requests at once by setting shared flags; it then
 * queues every intent, and onHandleIntent records the current URI and timestamp and calls
 * downloadFile. downloadFile resolves the target file and holds a Wi-Fi lock while Downloader
 * opens the connection and streams into the file. DownloadProgressListener turns progress into
 * broadcasts and returns the cancel flag to the transfer after each report.
 */
package com.mivorio.dev531164.app638277;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * The name given to IntentService names its worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Local broadcasts stay inside this app's process; the instance is set in onCreate, before any
     * intent reaches onHandleIntent or the send methods.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Raising both flags lets a running transfer see the cancellation at its next progress
        // report.
        cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    /**
     * These fields are written on the worker thread in onHandleIntent and read on the main thread
     * in onStartCommand; they describe only the request being handled now.
     */
    private volatile String sourceUri;
    private volatile long lastTimestamp;
    private volatile boolean cancelled;
    /**
     * Replaced for each download in downloadFile; onStartCommand and onDestroy set its cancelled
     * flag to stop the active transfer.
     */
    DownloadProgressListener progressListener;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev531164.app638277.FileDownloader.action.CANCEL")) {
                final String cancelFrom = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.FROM_URI");
                final long timestamp = intent.getLongExtra("com.mivorio.dev531164.app638277.extra.TIMESTAMP", 0);
                // A cancel is honoured when either side has no timestamp or the cancel is not
                // older than the running request: with lastTimestamp 400, a cancel stamped 500
                // passes and one stamped 300 is ignored.
                boolean canCancel = timestamp == 0 || lastTimestamp == 0 || timestamp >= lastTimestamp;
                // A null FROM_URI cancels whatever is running, even when nothing has started;
                // otherwise it must equal the current URI, so an empty string never matches.
                if (cancelFrom == null || (cancelFrom.length() > 0 && cancelFrom.equals(sourceUri) && canCancel)) {
                    cancelled = true;
                    if (progressListener != null) progressListener.cancelled = true;
                    // CANCELLED goes out here at once, and onHandleIntent sends it again when the
                    // interrupted download returns.
                    sendCancelled(sourceUri, intent);
                }
            }
        }
        // The cancel intent is still passed on, so the service stops once the queued requests
        // before it are done; onHandleIntent skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents were already acted on in onStartCommand and reach the queue only so the
        // service stops in order.
        if ("com.mivorio.dev531164.app638277.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        sourceUri = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.FROM_URI");
        lastTimestamp = intent.getLongExtra("com.mivorio.dev531164.app638277.extra.TIMESTAMP", 0);
        // Cleared for each new request so a cancel aimed at an earlier download does not stop this
        // one.
        cancelled = false;
        final String path   = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.TO_PATH");
        final String accept = intent.getStringExtra("com.mivorio.dev531164.app638277.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev531164.app638277.extra.UNACCEPTABLE_MIME_TYPES");
        // Without the extra an existing file is replaced.
        final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev531164.app638277.extra.OVERWRITE", true);

        if (sourceUri == null || path == null) {
            // The ERROR broadcast may carry a null FROM_URI here.
            sendError(sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        final File result =  downloadFile(sourceUri, path, accept, unacceptableMimeTypes, overwrite, intent);
        // Checked before the result, so a cancel wins even when the file finished; a cancelled
        // download that also failed sends both ERROR and CANCELLED.
        if (cancelled) {
            sendCancelled(sourceUri, intent);
            return;
        }
        // A null result means downloadFile has already broadcast ERROR.
        if (result != null) {
            sendDownloaded(sourceUri, result.getAbsolutePath(), intent);
        }
    }

    /**
     * Returns the target file, or null after broadcasting ERROR for any IOException; an
     * IllegalArgumentException for a missing filename is not caught here and leaves
     * onHandleIntent.
     */
    private File downloadFile(final String sourceUri, final String path, final String accept, final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent originalIntent) {
        if (sourceUri == null || path == null) return null;

        File file = new File(path);
        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(sourceUri, null, null);
            if (filename != null) {
                file = new File(file, filename);
            } else {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
        }

        // An existing file is returned untouched without any network access, so the caller still
        // gets DOWNLOADED for it.
        if (file.exists() && !overwrite) return file;

        // The lock keeps Wi-Fi awake for the length of the transfer.
        final WifiManager.WifiLock lock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            try {
                if (lock != null) {
                    // Without reference counting one release frees the lock however often it was
                    // acquired; if acquiring is unsupported, the error is only logged and the
                    // download goes on.
                    lock.setReferenceCounted(false);
                    try {
                        lock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                final String filePath = file.getAbsolutePath();

                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev531164.app638277.FileDownloader.broadcast.DOWNLOADING");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The caller's extras are copied first so the two puts below replace any FROM_URI
                // or TO_PATH they contained.
                if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
                intent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", sourceUri);
                intent.putExtra("com.mivorio.dev531164.app638277.extra.TO_PATH", filePath);
                broadcastManager.sendBroadcast(intent);

                // The listener gets its own copy of the request intent for its PROGRESS
                // broadcasts.
                progressListener = new DownloadProgressListener(sourceUri, new Intent(originalIntent));

                if (sourceUri == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }
                HttpURLConnection conn = Downloader.openConnection(sourceUri, accept, null, 30000, 60000);
                if (conn != null) {
                    // A rejected content type becomes a FileNotFoundException, which the catch
                    // below turns into an ERROR broadcast carrying that message.
                    if (unacceptableMimeTypes != null && Downloader.matchesContentType(conn, unacceptableMimeTypes)) {
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    Downloader.saveToFile(conn, file, progressListener);
                }
                return file;
            } catch (IOException e) {
                e.printStackTrace();
                sendError(sourceUri, e.getMessage(), originalIntent);
                return null;
            }
        } finally {
            // Runs on every exit path, including exceptions not caught here.
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        }
    }

    /**
     * DOWNLOADED, CANCELLED and ERROR are built the same way: the caller's extras first, then the
     * fields specific to the event.
     */
    private void sendDownloaded(final String sourceUri, final String filePath, final Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev531164.app638277.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", sourceUri);
        intent.putExtra("com.mivorio.dev531164.app638277.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendCancelled(final String sourceUri, final Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev531164.app638277.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", sourceUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(final String sourceUri, final String errorMessage, final Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev531164.app638277.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", sourceUri);
        intent.putExtra("com.mivorio.dev531164.app638277.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Receives the total size and progress reports from Downloader and sends each report as a
     * PROGRESS broadcast.
     */
    private final class DownloadProgressListener implements Downloader.Listener {
        private String sourceUri;
        private long totalBytes;
        private Intent originalIntent;
        /**
         * Set from the main thread through the service's cancel paths.
         */
        boolean cancelled;

        DownloadProgressListener(final String sourceUri, final Intent originalIntent) {
            this.sourceUri = sourceUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // The buffer is 5% of the total size but never below 2 MiB: 100,000,000 bytes gives
            // 5,000,000, while 1,000,000 bytes gives 50,000, so 2,097,152 is used.
            return Math.max((int)(totalBytes * 0.05), 1024 * 2048);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean reportProgress(final long progress) {
            // Once cancelled, no further PROGRESS broadcasts are sent.
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev531164.app638277.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
                intent.putExtra("com.mivorio.dev531164.app638277.extra.FROM_URI", sourceUri);
                intent.putExtra("com.mivorio.dev531164.app638277.extra.PROGRESS_BYTES", progress);
                intent.putExtra("com.mivorio.dev531164.app638277.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            // The return value tells the transfer whether a cancel has been requested.
            return cancelled;
        }
    }
}
