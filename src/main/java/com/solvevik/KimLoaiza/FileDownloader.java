/*
 * Runs downloads one request at a time on the IntentService worker thread and announces each stage
 * as a local broadcast that carries the caller's extras. onHandleIntent reads the source, target
 * and options; downloadFile resolves the target file, holds a Wi-Fi lock and hands the transfer to
 * Downloader with a DownloadProgress listener. Cancellation arrives through onStartCommand on the
 * main thread, which sets volatile flags that the listener passes back to Downloader. The fields
 * fromUri and timestamp describe the request being handled, and cancel requests are matched
 * against them.
 */
package com.solvevik.KimLoaiza;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Downloads a file in the background and reports its state through local broadcasts.
 */
public class FileDownloader extends IntentService {

    /**
     * Written on the main thread by a cancel or by onDestroy, and read on the worker thread after
     * the transfer returns; volatile makes the write visible across threads.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;

    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each request and published before the transfer starts, so a cancel can reach
     * the listener of the running download.
     */
    volatile DownloadProgress progress;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Also flags the running download, so its listener returns true from the next onProgress
        // call.
        cancelled = true;
        if (progress != null) progress.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Kept in fields rather than locals so that onStartCommand, on another thread, can compare
        // a cancel request against the current download.
        fromUri = intent.getStringExtra("com.solvevik.KimLoaiza.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.solvevik.KimLoaiza.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.solvevik.KimLoaiza.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.solvevik.KimLoaiza.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.solvevik.KimLoaiza.extra.UNACCEPTABLE_MIME_TYPES");
        // When extras are missing, a zero timestamp turns off the timestamp check on cancel, and
        // overwrite defaults to true.
        boolean overwrite = intent.getBooleanExtra("com.solvevik.KimLoaiza.extra.OVERWRITE", true);

        File downloadedFile;
        // Without a source or a target, the request ends with an ERROR broadcast and nothing is
        // fetched.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Checked first because a cancelled transfer can still return the target file; a null
            // file without cancellation means an ERROR broadcast has already gone out.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (downloadedFile != null) {
                broadcastDownloaded(fromUri, downloadedFile.getAbsolutePath(), intent);
            }
        }
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri != null && toPath != null) {
            File targetFile = new File(toPath);
            if (targetFile.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename != null) {
                    targetFile = new File(targetFile, filename);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }
            if (overwrite || !targetFile.exists()) {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-" + FileDownloader.class.getSimpleName());
                try {
                    if (wifiLock != null) {
                        // Not reference counted, so the single release in finally drops it; if
                        // acquire is unsupported, the error is logged and the download goes ahead
                        // without the lock.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.solvevik.KimLoaiza.FileDownloader.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Each broadcast starts from the request's extras so receivers can recognise
                    // their own request, then overrides FROM_URI and TO_PATH with the resolved
                    // values.
                    if (intent != null) downloadingIntent.putExtras(intent.getExtras());
                    downloadingIntent.putExtra("com.solvevik.KimLoaiza.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.solvevik.KimLoaiza.extra.TO_PATH", targetFile.getAbsolutePath());
                    broadcastManager.sendBroadcast(downloadingIntent);

                    // Holds a copy of the request intent so that progress broadcasts carry the
                    // same extras.
                    progress = new DownloadProgress(fromUri, new Intent(intent));

                    // Blocks the worker thread until the transfer ends; an IOException becomes an
                    // ERROR broadcast and a null return.
                    Downloader.download(fromUri, targetFile, acceptHeader, unacceptableMimeTypes, progress);
                    return targetFile;
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(fromUri, e.getMessage(), intent);
                } finally {
                    // Runs on every path, error or success, so the lock never outlives the
                    // request.
                    if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
                }
            } else {
                // With overwrite off and the file already present, nothing is fetched and
                // onHandleIntent reports the existing file as DOWNLOADED.
                return targetFile;
            }
        }
        return null;
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent cancelIntent = new Intent();
        cancelIntent.setAction("com.solvevik.KimLoaiza.FileDownloader.broadcast.CANCELLED");
        cancelIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) cancelIntent.putExtras(intent.getExtras());
        cancelIntent.putExtra("com.solvevik.KimLoaiza.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(cancelIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.solvevik.KimLoaiza.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) errorIntent.putExtras(intent.getExtras());
        errorIntent.putExtra("com.solvevik.KimLoaiza.extra.FROM_URI", fromUri);
        errorIntent.putExtra("com.solvevik.KimLoaiza.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent intent) {
        Intent doneIntent = new Intent();
        doneIntent.setAction("com.solvevik.KimLoaiza.FileDownloader.broadcast.DOWNLOADED");
        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) doneIntent.putExtras(intent.getExtras());
        doneIntent.putExtra("com.solvevik.KimLoaiza.extra.FROM_URI", fromUri);
        doneIntent.putExtra("com.solvevik.KimLoaiza.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(doneIntent);
    }

    /**
     * Turns Downloader callbacks into PROGRESS broadcasts and carries the per-download cancel flag
     * back to Downloader through onProgress's return value.
     */
    private final class DownloadProgress implements Downloader.ProgressListener {

        private String fromUri;
        private Intent intent;
        private long totalBytes;

        volatile boolean cancelled;

        DownloadProgress(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getChunkSize() {
            // The chunk is 5% of the total but never below 2097152 bytes. For example, 100000000
            // bytes gives 5000000, while 10000000 bytes gives 500000 and therefore falls back to
            // 2097152; before setTotalBytes runs, the total is zero and the floor applies.
            return Math.max((int) (totalBytes * .05), 2097152);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, intent);
            }
            // Once cancelled, no further progress broadcast is sent and true is returned.
            return cancelled;
        }
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent intent) {
        Intent progressIntent = new Intent();
        progressIntent.setAction("com.solvevik.KimLoaiza.FileDownloader.broadcast.PROGRESS");
        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) progressIntent.putExtras(intent.getExtras());
        progressIntent.putExtra("com.solvevik.KimLoaiza.extra.FROM_URI", fromUri);
        progressIntent.putExtra("com.solvevik.KimLoaiza.extra.PROGRESS_BYTES", progressBytes);
        progressIntent.putExtra("com.solvevik.KimLoaiza.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(progressIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.solvevik.KimLoaiza.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.solvevik.KimLoaiza.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.solvevik.KimLoaiza.extra.TIMESTAMP", 0);
                // Matches when either stamp is zero or the cancel is no older than the current
                // request; for example, a cancel stamped 1000 against a request started at 900
                // matches, while one stamped 800 does not.
                boolean matches = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // A cancel without FROM_URI stops whatever is running; otherwise the URI must be
                // non-empty, equal the current one and pass the timestamp test.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && matches)) {
                    cancelled = true;
                    if (progress != null) progress.cancelled = true;
                    // Reports the running download's URI, combined with the extras of the cancel
                    // intent.
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }

        // Every intent, a cancel included, is still handed to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
