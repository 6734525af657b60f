package com.draderen.onedirectiondailyoffical;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;

/**
 * Downloads a track's file off the main thread, so that its tags can be read.
 */
public class TrackInfoDownloader extends Thread {
    public static final int STATUS_FAILED = -1;
    public static final int STATUS_CANCELLED = -2;
    public static final int STATUS_NOT_FOUND = -3;

    public interface DownloadCallback {
        void onDownloaded(TrackInfo trackInfo);

        void onStatus(String message, int status);
    }

    private final String uri;
    private final File dst;
    private final DownloadCallback callback;
    /**
     * Volatile because cancel sets the flag on one thread while run reads it on this one.
     */
    private volatile boolean cancelled;

    public TrackInfoDownloader(String uri, File dst, DownloadCallback callback) {
        super("TrackInfoDownloader");
        this.uri = uri;
        this.dst = dst;
        this.callback = callback;
    }

    public void cancel() {
        cancelled = true;
    }

    /** Called on this thread when the download failed and was not cancelled. */
    protected void onFailed() {
    }

    @Override
    public void run() {
        int status;
        String message;
        try {
            FileFetcher.download(uri, dst, "audio/*", Collections.singleton("text/html"), new FileFetcher.ProgressListener() {
                @Override
                public int getBufferSize() {
                    // The transfer is asked to use 8192-byte buffers.
                    return 8192;
                }

                @Override
                public boolean onProgress(long bytes) {
                    // Returning the flag is how a cancel reaches the running transfer;
                    // setTotalBytes is empty because no total is shown.
                    return cancelled;
                }

                @Override
                public void setTotalBytes(long total) {
                }
            });
            // A fetch can return normally after a cancel arrived part-way through, so the file is
            // reported only when no cancel was seen.
            if (!cancelled) {
                callback.onDownloaded(new TrackInfo(uri, dst));
                return;
            }
            status = STATUS_CANCELLED;
            message = uri;
        } catch (FileNotFoundException e) {
            status = STATUS_NOT_FOUND;
            message = e.getMessage();
        } catch (IOException e) {
            status = STATUS_FAILED;
            message = e.getMessage();
        }
        // A cancel overrides a failure. For example, a cancel followed by a FileNotFoundException
        // reports -2 rather than -3.
        if (cancelled)
            status = STATUS_CANCELLED;
        callback.onStatus(message, status);
        // onFailed runs only after a real failure, never after a cancel.
        if (!cancelled)
            onFailed();
    }
}
