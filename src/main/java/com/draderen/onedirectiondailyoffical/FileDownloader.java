/*
 * Downloads one file per request on the IntentService worker thread and reports each stage through
 * local broadcasts. onHandleIntent reads the request extras, and downloadFile resolves the target
 * file, holds a Wi-Fi lock, announces DOWNLOADING and hands the transfer to FileFetcher with a
 * DownloadProgressReporter whose callbacks send PROGRESS broadcasts. The outcome becomes a
 * DOWNLOADED, ERROR or CANCELLED broadcast. Cancel requests are acted on from onStartCommand,
 * which shares currentUri, timestamp and the cancelled flags with the worker. Every outgoing
 * broadcast copies the request's extras before setting its own, so receivers can match it to the
 * request.
 */
package com.draderen.onedirectiondailyoffical;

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
 * IntentService handles one start Intent at a time on a worker thread, while onStartCommand runs
 * on the main thread, so the flags and request state shared between them are volatile.
 */
public class FileDownloader extends IntentService {

    /**
     * Request extras read by onHandleIntent; the same keys are reused in the outgoing broadcasts.
     */
    public static final String EXTRA_FROM_URI = "com.example.onedirectiondailyoffical.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.example.onedirectiondailyoffical.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.example.onedirectiondailyoffical.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.example.onedirectiondailyoffical.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.example.onedirectiondailyoffical.extra.OVERWRITE";
    /**
     * Total and progress byte counts are set only on PROGRESS broadcasts.
     */
    public static final String EXTRA_TOTAL_BYTES = "com.example.onedirectiondailyoffical.extra.TOTAL_BYTES";
    public static final String EXTRA_PROGRESS_BYTES = "com.example.onedirectiondailyoffical.extra.PROGRESS_BYTES";
    public static final String EXTRA_TIMESTAMP = "com.example.onedirectiondailyoffical.extra.TIMESTAMP";
    public static final String EXTRA_ERROR_MESSAGE = "com.example.onedirectiondailyoffical.extra.ERROR_MESSAGE";

    /**
     * Prefix for the five outgoing broadcast actions, which are sent only through
     * LocalBroadcastManager and so stay inside this app's process.
     */
    private static final String ACTION_BROADCAST = "com.example.onedirectiondailyoffical.FileDownloader.broadcast";
    public static final String ACTION_DOWNLOADING = ACTION_BROADCAST + ".DOWNLOADING";
    public static final String ACTION_PROGRESS = ACTION_BROADCAST + ".PROGRESS";
    public static final String ACTION_DOWNLOADED = ACTION_BROADCAST + ".DOWNLOADED";
    public static final String ACTION_ERROR = ACTION_BROADCAST + ".ERROR";
    public static final String ACTION_CANCELLED = ACTION_BROADCAST + ".CANCELLED";

    /**
     * Incoming action that onStartCommand handles as a cancel request instead of a download.
     */
    private static final String ACTION_CANCEL = "com.example.onedirectiondailyoffical.FileDownloader.action.CANCEL";

    LocalBroadcastManager broadcastManager;
    /**
     * URI and timestamp of the request now being handled, written by the worker and read by
     * onStartCommand to decide whether a cancel applies.
     */
    private volatile String currentUri;
    private volatile long timestamp;
    private volatile boolean cancelled;

    /**
     * Created anew for each download; cancel and destroy set its flag so the running transfer sees
     * the cancellation.
     */
    DownloadProgressReporter progressListener;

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
        // Flags both this service and the running reporter as cancelled, so further progress
        // callbacks send nothing.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // In case the Intent can be used to cancel the download, handle it here
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                long ts = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                boolean canCancel = true;
                // The timestamp check runs only when both values are non-zero; for example, a
                // cancel stamped 100 arriving while the current download is stamped 200 is
                // refused.
                if (ts != 0 && timestamp != 0 && ts < timestamp) {
                    // A download with a later timestamp has been
                    // started, this cancel request is too late
                    canCancel = false;
                }

                // A cancel without a URI always applies; one with a URI applies only if it is
                // non-empty, matches the current download and passed the timestamp check.
                if (uri == null || (uri.length() > 0 && uri.equals(currentUri) && canCancel)) {
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                    sendCancelledBroadcast(currentUri, intent);
                    stopSelf();
                }
            }
        }
        // The superclass queues every Intent, cancel ones included, for onHandleIntent, which
        // skips the cancel action.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Service invokes this method from a worker thread to download the file.
     * Parameters are received via the Intent and the returned result is sent via another Intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was acted on in onStartCommand; queued, it is no download request.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        currentUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String path = intent.getStringExtra(EXTRA_TO_PATH);
        String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // Missing URI or path ends the request with an ERROR broadcast and no download attempt.
        if (currentUri == null || path  == null) {
            sendErrorBroadcast(currentUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File dst = downloadFile(currentUri, path, accept, unacceptable, overwrite, intent);

        // Checked before the result, so a cancelled download reports CANCELLED even when a file
        // was returned.
        if (cancelled) {
            sendCancelledBroadcast(currentUri, intent);
            return;
        }

        // A null result means downloadFile already sent an ERROR broadcast, so nothing more is
        // sent here.
        if (dst != null) {
            sendDownloadedBroadcast(currentUri, dst.getAbsolutePath(), intent);
        }
    }

    private File downloadFile(String srcUri, String dstPath, String accept, Collection<String> unacceptable, boolean overwrite, Intent intent) {
        if (srcUri == null || dstPath == null) {
            return null;
        }

        File dst = new File(dstPath);
        // A directory path gets a file name guessed from the URI; the IllegalArgumentException
        // thrown when none is found is not caught in this class.
        if (dst.isDirectory()) {
            String fileName = URLUtil.guessFileName(srcUri, null, null);
            if (fileName == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            dst = new File(dst, fileName);
        }

        // An existing file with overwrite off is returned as is, so the caller reports it as
        // downloaded without any transfer.
        if (!overwrite && dst.exists())
            return dst;

        WifiManager wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (lock != null) {
                // Without reference counting, the single release in the finally block frees the
                // lock however acquire went.
                lock.setReferenceCounted(false);
                try {
                    lock.acquire();
                } catch (UnsupportedOperationException e) {
                    // Carry on without holding the lock.
                    e.printStackTrace();
                }
            }
            String absPath = dst.getAbsolutePath();

            Intent bcast = new Intent();
            bcast.setAction(ACTION_DOWNLOADING);
            bcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Request extras go in first so the URI and path put afterwards replace any same-named
            // request values.
            if (intent != null)
                bcast.putExtras(intent.getExtras());
            bcast.putExtra(EXTRA_FROM_URI, srcUri);
            bcast.putExtra(EXTRA_TO_PATH, absPath);
            broadcastManager.sendBroadcast(bcast);

            // The reporter gets a copy of the request Intent, so later broadcasts carry the
            // original extras.
            progressListener = new DownloadProgressReporter(srcUri, new Intent(intent));

            FileFetcher.download(srcUri, dst, accept, unacceptable, progressListener);
            return dst;
        } catch (IOException e) {
            e.printStackTrace();
            sendErrorBroadcast(srcUri, e.getMessage(), intent);
            return null;
        } finally {
            // Released only if actually held, since acquire may have failed above.
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        }
    }

    private void sendDownloadedBroadcast(String srcUri, String to, Intent intent) {
        Intent bcast = new Intent();
        bcast.setAction(ACTION_DOWNLOADED);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            bcast.putExtras(intent.getExtras());
        bcast.putExtra(EXTRA_FROM_URI, srcUri);
        bcast.putExtra(EXTRA_TO_PATH, to);
        broadcastManager.sendBroadcast(bcast);
    }

    private void sendErrorBroadcast(String srcUri, String errorMessage, Intent intent) {
        Intent bcast = new Intent();
        bcast.setAction(ACTION_ERROR);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            bcast.putExtras(intent.getExtras());
        bcast.putExtra(EXTRA_FROM_URI, srcUri);
        bcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(bcast);
    }

    private void sendCancelledBroadcast(String srcUri, Intent intent) {
        Intent bcast = new Intent();
        bcast.setAction(ACTION_CANCELLED);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            bcast.putExtras(intent.getExtras());
        bcast.putExtra(EXTRA_FROM_URI, srcUri);
        broadcastManager.sendBroadcast(bcast);
    }

    /**
     * Progress callback for FileFetcher that turns each callback into a PROGRESS broadcast and
     * reports back whether to stop.
     */
    private final class DownloadProgressReporter implements FileFetcher.ProgressListener {

        private String fromUri;
        private Intent intent;
        // The total number of bytes, as reported through setTotalBytes.
        private long totalBytes;

        // Set to true when the download is cancelled or the service is destroyed.
        volatile boolean cancelled;

        DownloadProgressReporter(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getBufferSize() {
            // Buffer is 5% of the total but at least 2 MiB: 100,000,000 bytes gives 5,000,000,
            // while 10,000,000 bytes gives 500,000, so 2,097,152 is used.
            return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no further PROGRESS broadcasts go out and true is returned on every
            // call.
            if (cancelled)
                return cancelled;
            sendProgressBroadcast(fromUri, totalBytes, progressBytes, intent);
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long bytes) {
            // Stored for the buffer size and for each progress broadcast; until this is called the
            // total is zero.
            totalBytes = bytes;
        }
    }

    /**
     * Like the other broadcast helpers, copies the request extras first and then sets the URI and
     * both byte counts.
     */
    private void sendProgressBroadcast(String uri, long totalBytes, long progressBytes, Intent reqIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (reqIntent != null)
            intent.putExtras(reqIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }
}
