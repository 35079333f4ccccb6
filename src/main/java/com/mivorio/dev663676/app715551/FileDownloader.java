/*
 * Runs downloads one request at a time on the IntentService worker thread and reports each stage
 * as a local broadcast that carries the request's extras. onHandleIntent reads the request extras
 * and calls downloadFile, which picks the destination file, holds a WiFi lock and hands the
 * transfer to FileFetcher with a ProgressListener; afterwards the handler sends DOWNLOADED,
 * CANCELLED or ERROR. Cancel requests are handled in onStartCommand before they are queued, so
 * they can act on a download already in progress. They set the volatile cancelled flag and the
 * current listener's stopped flag, which FileFetcher receives as onProgress's return value.
 * onCreate must run before any broadcast, because it sets broadcastManager.
 */
package com.mivorio.dev663676.app715551;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Handles running downloads in the background, with progress broadcast and the ability to cancel them.
 */
public class FileDownloader extends IntentService {
    /**
     * Reset at the start of each request and set by a matching cancel or by onDestroy; read on the
     * worker thread once downloadFile returns.
     */
    private volatile boolean cancelled;
    /**
     * URI of the request most recently started, which cancel requests are matched against.
     */
    private volatile String currentUri;
    /**
     * TIMESTAMP extra of that request, 0 when absent; cancel requests carrying an older timestamp
     * are ignored.
     */
    private volatile long timestamp;
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download; onStartCommand and onDestroy set its stopped flag from another
     * thread.
     */
    ProgressListener progressListener;
    /**
     * Turns FileFetcher callbacks into PROGRESS broadcasts and passes the stop signal back to the
     * fetcher.
     */
    private final class ProgressListener implements FileFetcher.DownloadCallback {
        private Intent request;
        private String uri;
        volatile boolean stopped;
        /**
         * Stays 0 until FileFetcher calls setTotalBytes.
         */
        private long totalBytes;

        ProgressListener(String uri, Intent request) {
            this.uri = uri;
            this.request = request;
        }

        @Override
        public final int getChunkSize() {
            // Five percent of the total size, but at least 2097152 bytes: a 100000000-byte file
            // gives 5000000, while a 10000000-byte file or an unknown size of 0 gives 2097152.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }
        @Override
        public final boolean onProgress(long writtenBytes) {
            // Once stopped, no more progress is broadcast, and the true result is returned to the
            // fetcher.
            if (!stopped) {
                broadcastProgress(uri, writtenBytes, totalBytes, request);
            }
            return stopped;
        }
        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the destination file on success, or the existing file when overwriting is off;
     * returns null on an IOException or a null argument, and throws IllegalArgumentException when
     * no filename can be derived.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes,
                              boolean overwrite, Intent request) {
        if (fromUri != null && toPath != null) {
            File destinationFile = new File(toPath);
            // If the destination is a directory, then add a filename to it.
            if (destinationFile.isDirectory()) {
                // With no content disposition and no MIME type, the name comes from the URL alone.
                String filename = URLUtil.guessFileName(fromUri, null, null);      // Determine the filename for this URL
                if (filename == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                destinationFile = new File(destinationFile, filename);
            }

            // If overwriting disabled and file already exists, then stop processing.
            if (!overwrite && destinationFile.exists()) {
                // No DOWNLOADING broadcast is sent here, so the caller reports this existing file
                // as DOWNLOADED.
                return destinationFile;
            }
            // Lock the WiFi connection until this download is finished.
            WifiManager.WifiLock wifiLock =
                    ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).
                            createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Not reference counted, so the single release in the finally block frees the
                    // lock however many times it was acquired.
                    wifiLock.setReferenceCounted(false);
                    try {
                        // If acquiring fails, the error is only logged and the download continues
                        // without the lock.
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                // Download the file using our FileFetcher class.
                try {
                    broadcastDownloadStarted(fromUri, destinationFile.getAbsolutePath(), request);
                    // The listener gets its own copy of the request intent for its progress
                    // broadcasts.
                    progressListener = new ProgressListener(fromUri, new Intent(request));
                    // Only IOException is caught here. A fetch that ends without one returns the
                    // file even if it was cancelled, and onHandleIntent checks the cancelled flag
                    // before reporting success.
                    FileFetcher.download(fromUri, destinationFile, acceptHeader, unacceptableMimeTypes, progressListener);
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(fromUri, e.getMessage(), request);
                    return null;
                }

                return destinationFile;
            } finally {
                // Runs on every exit, including the error return; isHeld covers the case where
                // acquire failed.
                if (wifiLock != null) {
                    if (wifiLock.isHeld()) wifiLock.release();
                }
            }
        }
        return null;
    }

    private void broadcastCancelled(String fromUri, Intent request) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev663676.app715551.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (request != null) {
            // Copies the extras of the request intent itself, while the DOWNLOADING and PROGRESS
            // broadcasts copy them through getExtras.
            broadcast.putExtras(request);
        }
        broadcast.putExtra("com.mivorio.dev663676.app715551.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastDownloadStarted(String fromUri, String toPath, Intent request) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev663676.app715551.FileDownloader.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (request != null) {
            broadcast.putExtras(request.getExtras());
        }
        broadcast.putExtra("com.mivorio.dev663676.app715551.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev663676.app715551.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent request) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev663676.app715551.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (request != null) {
            broadcast.putExtras(request);
        }
        broadcast.putExtra("com.mivorio.dev663676.app715551.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev663676.app715551.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Makes a download still in progress stop reporting and end as cancelled when the service
        // is destroyed.
        cancelled = true;
        if (progressListener != null) progressListener.stopped = true;
        super.onDestroy();
    }

    private void broadcastProgress(String fromUri, long current, long maximum, Intent request) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev663676.app715551.FileDownloader.broadcast.PROGRESS");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (request != null) {
            broadcast.putExtras(request.getExtras());
        }
        broadcast.putExtra("com.mivorio.dev663676.app715551.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev663676.app715551.extra.PROGRESS_BYTES", current);
        broadcast.putExtra("com.mivorio.dev663676.app715551.extra.TOTAL_BYTES", maximum);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents still reach this queue but do nothing here, because onStartCommand has
        // already acted on them.
        if ("com.mivorio.dev663676.app715551.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        cancelled = false;
        currentUri = intent.getStringExtra("com.mivorio.dev663676.app715551.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev663676.app715551.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev663676.app715551.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev663676.app715551.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev663676.app715551.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is on unless the request turns it off.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev663676.app715551.extra.OVERWRITE", true);

        if (currentUri != null && toPath != null) {
            File downloadedFile = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes,
                    overwrite, intent);
            // If the download has been cancelled while processing is going on, then broadcast that here.
            if (cancelled) {
                broadcastCancelled(currentUri, intent);
                return;
            }
            // Null means the IOException path, which has already sent ERROR.
            if (downloadedFile != null) {
                final String fromUri = currentUri;

                String downloadedPath = downloadedFile.getAbsolutePath();
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev663676.app715551.FileDownloader.broadcast.DOWNLOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcast.putExtras(intent.getExtras());
                }
                broadcast.putExtra("com.mivorio.dev663676.app715551.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.mivorio.dev663676.app715551.extra.TO_PATH", downloadedPath);
                broadcastManager.sendBroadcast(broadcast);
            }
        } else {
            // Sent when the URI or the path is missing; FROM_URI may then be null.
            broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev663676.app715551.FileDownloader.action.CANCEL")) {
                String cancelUri = intent.getStringExtra("com.mivorio.dev663676.app715551.extra.FROM_URI");
                long ts = intent.getLongExtra("com.mivorio.dev663676.app715551.extra.TIMESTAMP", 0);
                boolean cancelTimestampOk = true;
                // A cancel passes unless both timestamps are set and the cancel is older: with a
                // current timestamp of 1000, a cancel stamped 900 is ignored, while 1000, 1100 or
                // 0 are accepted.
                if (ts != 0) {
                    if (timestamp != 0) {
                        if (ts < timestamp) {
                            cancelTimestampOk = false;
                        }
                    }
                }

                // && binds tighter than ||, so a cancel with no FROM_URI stops whatever is
                // running; otherwise the URI must be non-empty, equal currentUri and pass the
                // timestamp check.
                if (cancelUri == null
                        || cancelUri.length() > 0 && cancelUri.equals(currentUri) && cancelTimestampOk) {
                    cancelled = true;
                    if (progressListener != null) progressListener.stopped = true;
                }
            }
        }
        // The parent queues every intent, cancel requests included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
