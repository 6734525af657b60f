/*
 * Starts FileDownloader directly with intents and checks its broadcasts, using files from url(). A
 * full request carries a source URI, a destination path, an Accept header and a list of refused
 * MIME types. got and first pick out broadcasts, and waitFor blocks until the background transfer
 * has sent the expected one. The tests cover a full download with progress, errors for a refused
 * type and for a request missing extras, and a cancel during a transfer that release holds back.
 */
package com.draderen.onedirectiondailyoffical;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest extends LocalServerTestBase {

    private Intent request(String uri, File dst) {
        return new Intent(app, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, uri)
                .putExtra(FileDownloader.EXTRA_TO_PATH, dst.getPath())
                .putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*")
                .putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Arrays.asList("text/html")));
    }

    /**
     * Returns null until a matching broadcast arrives, so it can serve as a waitFor condition.
     */
    private Intent first(String action, String uri) {
        for (Intent intent : got(action)) {
            if (uri.equals(intent.getStringExtra(FileDownloader.EXTRA_FROM_URI)))
                return intent;
        }
        return null;
    }

    @Test
    public void downloadsFileWithProgress() throws Exception {
        File dst = new File(app.getFilesDir(), "song.mp3");
        start(FileDownloader.class, request(url("/song.mp3"), dst));
        waitFor(() -> !got(FileDownloader.ACTION_DOWNLOADED).isEmpty());

        List<String> actions = new ArrayList<>();
        for (Intent intent : received)
            actions.add(intent.getAction());
        // The whole run must send exactly one progress broadcast, between DOWNLOADING and
        // DOWNLOADED.
        assertEquals(Arrays.asList(FileDownloader.ACTION_DOWNLOADING, FileDownloader.ACTION_PROGRESS, FileDownloader.ACTION_DOWNLOADED), actions);
        Intent progress = received.get(1);
        // That single progress broadcast reports the full length as both bytes done and total.
        assertEquals(song.length, progress.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        assertEquals(song.length, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        assertEquals(dst.getPath(), received.get(2).getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertArrayEquals(song, Files.readAllBytes(dst.toPath()));
        // accepted is the Accept header the server saw, so the request's header must have been
        // passed on.
        assertEquals("audio/*", accepted);
    }

    @Test
    public void refusedTypeAndMissingParametersGiveErrors() throws Exception {
        String page = url("/page.html");
        File dst = new File(app.getFilesDir(), "page");
        ServiceController<FileDownloader> downloader = start(FileDownloader.class, request(page, dst));
        // A cancel that matches no download is not queued as a request either.
        downloader.withIntent(new Intent(P + "FileDownloader.action.CANCEL").putExtra(FileDownloader.EXTRA_FROM_URI, "")).startCommand(0, 2);
        String song = url("/song.mp3");
        // This request carries only the source URI, which must give the invalid-parameters error
        // instead of a download.
        downloader.withIntent(new Intent(app, FileDownloader.class).putExtra(FileDownloader.EXTRA_FROM_URI, song)).startCommand(0, 3);
        waitFor(() -> first(FileDownloader.ACTION_ERROR, song) != null);
        // Only the refused page and the incomplete request produce errors; the unmatched cancel
        // adds none.
        assertEquals(2, got(FileDownloader.ACTION_ERROR).size());

        // The refused-type error names text/html, and no partial file is left behind.
        assertTrue(first(FileDownloader.ACTION_ERROR, page).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertFalse(dst.exists());
        assertEquals(app.getString(R.string.error_invalid_parameters),
                first(FileDownloader.ACTION_ERROR, song).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
        assertTrue(got(FileDownloader.ACTION_DOWNLOADED).isEmpty());
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        String slow = url("/slow.mp3");
        File dst = new File(app.getFilesDir(), "slow.mp3");
        ServiceController<FileDownloader> downloader = start(FileDownloader.class, request(slow, dst));
        waitFor(() -> first(FileDownloader.ACTION_PROGRESS, slow) != null);

        // The first CANCELLED is sent at once and the service stops itself while the transfer is
        // still blocked.
        downloader.withIntent(new Intent(P + "FileDownloader.action.CANCEL").putExtra(FileDownloader.EXTRA_FROM_URI, slow)).startCommand(0, 2);
        assertEquals(slow, got(FileDownloader.ACTION_CANCELLED).get(0).getStringExtra(FileDownloader.EXTRA_FROM_URI));
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        destroy(downloader);

        // The transfer goes on until the next buffer, then stops and drops the partial file.
        release.countDown();
        // The second CANCELLED comes from the transfer itself when it stops.
        waitFor(() -> got(FileDownloader.ACTION_CANCELLED).size() == 2);
        assertFalse(dst.exists());
        assertTrue(got(FileDownloader.ACTION_DOWNLOADED).isEmpty());
    }
}
